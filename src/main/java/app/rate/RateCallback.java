package app.rate;

/**
 * Receives the button (DialogInterface.BUTTON_*) pressed in the rate dialog.
 */
public interface RateCallback {
    void onChoice(int which);
}
