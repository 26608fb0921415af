package ecs.greenviewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The start, the device overview and the about dialog. */
public class StartScreenTest extends BusTest {

    @Test
    public void firstStartShowsBothConfigurationDialogs() {
        startApp();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // The setup text is shown second, on top of the information text.
        assertEquals(string(R.string.first_configurationDialog), lastDialogMessage());
    }

    /**
     * Also the README's run of the app: with -Dgreenviewm.port=N it polls a stand-in started by
     * hand there (units 1=Controller and 2=Sensor) and prints what the main screen shows.
     */
    @Test
    public void pollsConfiguredDevicesAndShowsTheirValues() {
        String external = System.getProperty("greenviewm.port");
        if (external != null) {
            port = Integer.parseInt(external);
        } else {
            startTwoDevices(false);
        }
        configure("RTU_VIA_TCP", 300);
        StartScreen app = startApp();
        waitFor("a good round", () -> subtitle(app).startsWith("RX:"));
        int first = Integer.parseInt(subtitle(app).substring(3));
        waitFor("the next round", () -> subtitle(app).startsWith("RX:") && Integer.parseInt(subtitle(app).substring(3)) > first);
        System.out.println("Main screen: " + subtitle(app) + "\n" + overview(app));
        String rows = overview(app);
        assertTrue(rows, rows.startsWith("Controller (ID 1)\n") && rows.contains("Sensor (ID 2)\n"));
        if (external != null) {
            return;
        }
        // overview attributes only, each drawn by its display type
        assertTrue(rows, rows.contains("Temperature\n21.5 °C\n-20.0 °C\n0 °C\n80.0 °C\n") && rows.contains("Mode\nHeat\n")
                && rows.contains("Humidity\n45.5 %\n") && rows.contains("Battery\n90 %\n") && rows.contains("State\nWarning\n"));
        assertTrue(rows, !rows.contains("Valve") && !rows.contains("Operating hours"));
        // rows follow new values
        bus.setRegister(1, 3, 0xFFCE);
        waitFor("the new temperature", () -> overview(app).contains("Temperature\n-5.0 °C\n"));
        // a unit that stops answering turns the subtitle into the error; the units after it still update
        bus.removeUnit(1);
        waitFor("the comm. error", () -> subtitle(app).equals("Comm. error ID:1"));
        bus.setRegister(2, 13, 500);
        waitFor("the new humidity", () -> overview(app).contains("Humidity\n50.0 %\n"));
    }

    @Test
    public void noConnectionShowsSnackbarWhoseRetryReadsAgain() {
        port = freePort();
        configure("RTU_VIA_TCP", 300);
        StartScreen app = startApp();
        waitFor("the snackbar", () -> app.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        assertTrue(text(app.getWindow().getDecorView()).contains(string(R.string.SnackbarNoConnectionLabel)));
        startTwoDevices(false);
        View retry = app.findViewById(com.google.android.material.R.id.snackbar_action);
        retry.performClick();
        waitFor("a read after retry", () -> subtitle(app).startsWith("RX:"));
    }

    @Test
    public void aboutDialogShowsNameAndVersion() {
        StartScreen app = startApp();
        shadowOf(app).clickMenuItem(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String shown = text(about.getWindow().getDecorView());
        assertTrue(shown, shown.contains("GreenViewM") && shown.contains("3.3.0"));
    }
}
