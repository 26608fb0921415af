package ecs.greenviewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The address setup moves a device from the address it answers at to the chosen one. */
public class AddressSetupTest extends BusTest {

    private static final int CONTROLLER_ROW = 0;
    private static final int SENSOR_ROW = 1;
    private static final int START_ADDRESS_ROW = 2;
    private static final int MAX_ADDRESS = 247;

    @Test
    public void setupMovesTheDeviceToTheStartAddress() {
        startBus(false, "5=Controller");
        bus.setRegister(5, 1, 0x1205);
        configure("RTU_VIA_TCP", 50);
        AddressSetupActivity setup = openSetup();
        choose(setup, CONTROLLER_ROW, 1);
        choose(setup, SENSOR_ROW, 0);
        choose(setup, START_ADDRESS_ROW, 10 - 1);

        runSetup(setup);

        expectMessage(string(R.string.addressSetupMsgBoxWriteSuccessfully, 5, 10));
        assertEquals(0x120A, bus.getRegister(10, 1)); // high byte kept
        assertEquals(165, bus.getRegister(10, 2)); // save command sent to the new address
        assertEquals(1, prefs().getInt("deviceCount", -1));
        assertFalse(prefs().getBoolean("configurationOK", true));
    }

    @Test
    public void setupReportsEachFailure() {
        port = freePort();
        configure("RTU_VIA_TCP", 20);
        AddressSetupActivity setup = openSetup();

        // no device chosen: the notice's button gives the controls back
        setup.findViewById(R.id.imageButtonOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.configButton).performClick();
        assertTrue(setup.findViewById(R.id.imageButtonOk).isEnabled());

        choose(setup, CONTROLLER_ROW, 1);

        // nothing listens on the port
        runSetup(setup);
        expectMessage(string(R.string.addressSetupMsgBoxConnectError));

        // a Sensor at a lower address answers before the Controller
        startBus(false, "2=Sensor", "7=Controller");
        runSetup(setup);
        expectMessage(string(R.string.addressSetupMsgBoxWrongIdError));

        // cancel once the scan runs
        bus.removeUnit(2);
        bus.removeUnit(7);
        runSetup(setup);
        TextView progress = setup.findViewById(R.id.textViewProgress);
        waitFor("the scan to start", () -> progress.getText().length() > 0);
        setup.findViewById(R.id.imageButtonCancel).performClick();
        expectMessage(string(R.string.addressSetupMsgBoxCanceled));

        // the whole scan of 247 addresses finds nothing; about 30 s, so waited for in two halves
        runSetup(setup);
        ProgressBar bar = setup.findViewById(R.id.progressBar);
        waitFor("half the scan", () -> bar.getProgress() > MAX_ADDRESS / 2);
        expectMessage(string(R.string.addressSetupMsgBoxDeviceNotFound));
    }

    private AddressSetupActivity openSetup() {
        StartScreen app = startApp();
        shadowOf(app).clickMenuItem(R.id.menItemAddressSetup);
        return openNext(app, AddressSetupActivity.class);
    }

    /** Picks a position in the spinner of a setup row, as a user's choice in its list does. */
    private static void choose(AddressSetupActivity setup, int row, int position) {
        ViewGroup rows = setup.findViewById(R.id.setupAssistantLayout);
        Spinner spinner = (Spinner) ((ViewGroup) rows.getChildAt(row)).getChildAt(1);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK, then the dialog's button twice: past the removal notice, then for device 1. */
    private static void runSetup(AddressSetupActivity setup) {
        setup.findViewById(R.id.imageButtonOk).performClick();
        for (int i = 0; i < 2; i++) {
            ShadowDialog.getLatestDialog().findViewById(R.id.configButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void expectMessage(String expected) {
        waitFor(expected, () -> expected.equals(lastDialogMessage()));
    }
}
