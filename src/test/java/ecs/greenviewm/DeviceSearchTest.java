package ecs.greenviewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

/** The device search: found units are identified, stored and listed; each failure is reported. */
public class DeviceSearchTest extends BusTest {

    @Test
    public void searchFindsIdentifiesAndListsTheDevices() {
        startTwoDevices(false);
        configure("RTU_VIA_TCP", 100);
        // a new user: no valid configuration and no stored mapping yet
        prefs().edit().putBoolean("configurationOK", false)
                .remove("0").remove("1").remove("2").remove("3").commit();
        StartScreen app = startApp();
        DeviceSearchActivity search = openSearch(app);

        searchFor(search, 2);
        waitFor("the complete message", () -> lastDialogMessage().equals(string(R.string.DeviceSearchComplete)));

        String log = ((TextView) search.findViewById(R.id.textViewLog)).getText().toString();
        assertTrue(log, log.contains(string(R.string.DeviceSearchLogMessageDeviceFound, 1))
                && log.contains(string(R.string.DeviceSearchLogMessageDeviceFound, 2))
                && log.contains(string(R.string.DeviceSearchLogMessageDeviceIdentified, 1, "Controller"))
                && log.contains(string(R.string.DeviceSearchLogMessageDeviceIdentified, 2, "Sensor"))
                && log.contains(string(R.string.DeviceSearchLogMessageSuccessfullyFinished)));
        assertEquals(1, prefs().getInt("0", -1));
        assertEquals(101, prefs().getInt("1", -1));
        assertEquals(2, prefs().getInt("2", -1));
        assertEquals(102, prefs().getInt("3", -1));
        assertEquals(2, prefs().getInt("deviceCount", -1));
        assertTrue(prefs().getBoolean("configurationOK", false));

        // back on the start screen the overview lists both devices with their values
        search.findViewById(R.id.imageButtonBack).performClick();
        appController.resume();
        waitFor("both devices with values", () -> {
            String rows = overview(app);
            return rows.contains("Controller (ID 1)") && rows.contains("Sensor (ID 2)") && rows.contains("21.5 °C");
        });
    }

    @Test
    public void searchReportsEachFailure() {
        port = freePort();
        configure("RTU_VIA_TCP", 20); // nothing listens yet; 20 ms per silent address keeps the scan short
        DeviceSearchActivity search = openSearch(startApp());

        // (a) the link is down
        searchFor(search, 1);
        waitForMessage(R.string.DeviceSearchConnectError);

        // (b) a unit answers at address 3 but has a type ID no device has
        startBus(false, "3=999");
        searchFor(search, 1);
        waitForMessage(R.string.DeviceSearchDeviceNotIdentified);
        assertTrue(text(search.findViewById(R.id.textViewLog))
                .contains(string(R.string.DeviceSearchLogMessageDeviceNotIdentified, 3)));

        // (c) canceled: the search sees the cancel after its next probe
        searchFor(search, 3);
        TextView progress = search.findViewById(R.id.textViewProgress);
        // the search has started (and reset its stop flag) once it reports the first address
        waitFor("the first progress", () -> progress.getText().length() > 0);
        search.findViewById(R.id.imageButtonCancel).performClick();
        waitForMessage(R.string.DeviceSearchCanceled);

        // (d) only one of two units answers: the whole scan of 247 addresses runs (about 30 s)
        searchFor(search, 2);
        // two waits, since the scan may take longer than one waitFor allows
        waitFor("the scan past address 120", () -> progress.getText().toString().matches("(1[2-9]\\d|2\\d\\d) / 247"));
        waitForMessage(R.string.DeviceSearchNotAllDevicesFound);
    }

    private DeviceSearchActivity openSearch(StartScreen app) {
        shadowOf(app).clickMenuItem(R.id.menItemDeviceSearch);
        return openNext(app, DeviceSearchActivity.class);
    }

    /** Chooses the number of devices (stored by the spinner's listener) and presses OK. */
    private void searchFor(DeviceSearchActivity search, int count) {
        Spinner spinner = search.findViewById(R.id.spinnerNumberOfDevices);
        spinner.setSelection(count - 1);
        waitFor(count + " chosen", () -> prefs().getInt("deviceCount", -1) == count);
        search.findViewById(R.id.imageButtonOk).performClick();
    }

    private static void waitForMessage(int id) {
        waitFor("the message " + string(id), () -> lastDialogMessage().equals(string(id)));
    }
}
