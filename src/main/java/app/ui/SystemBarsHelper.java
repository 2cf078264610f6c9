/*
 * Switches both the status bar and the navigation bar to the light appearance. The same bits serve
 * as value and mask, so other appearance bits stay unchanged.
 */
package app.ui;

import android.view.WindowInsetsController;

/** Helper for system bar appearance. */
public abstract class SystemBarsHelper {
    public static void setLightSystemBars(WindowInsetsController controller) {
        int appearance = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        controller.setSystemBarsAppearance(
                appearance | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                appearance | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
