// Stand-in for the native library "Norvivel" behind CameraFinder: a Robolectric shadow, registered in
// src/test/resources/robolectric.properties for the tests and the start. CameraFinder.java stays as it is.
package jp.ne.norvivel.chui.akapen.camera.business;

import org.robolectric.annotation.Implements;

@Implements(CameraFinder.class)
public class ShadowCameraFinder {
}
