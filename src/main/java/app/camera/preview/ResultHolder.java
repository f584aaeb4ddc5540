/*
 * Wraps one freshly created CameraSettings in a public field.
 */
package app.camera.preview;

import app.kadai.scan.CameraSettings;

public class ResultHolder {
	public CameraSettings result;

	public ResultHolder() {
		this.result = new CameraSettings();
	}
}
