/*
 * Samples the activity's recorder and keeps the highest level seen, in dBFS, in peakLevel. It
 * reposts itself on audioHandler every 500 ms until it is removed from that handler.
 */
package app.ui;

import jp.ne.norvivel.chui.akapen.camera.A010WebViewActivity;

public class AudioLevelPoller implements Runnable {

    public final A010WebViewActivity activity;

    public AudioLevelPoller(A010WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int amplitude = activity.recorder.getMaxAmplitude();
        if (amplitude != 0) {
            // Full scale 32767 gives 0 dB and 3277 gives about -20 dB. A zero amplitude is
            // skipped, since log10(0) is negative infinity.
            double db = 20.0 * Math.log10(amplitude / 32767.0f);
            if (activity.peakLevel < db) activity.peakLevel = db;
        }
        activity.audioHandler.postDelayed(this, 500L);
    }
}
