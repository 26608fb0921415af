package ecs.greenviewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.UIThreadMessage;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The device view, editing a value and a command button. */
public class DeviceViewTest extends BusTest {

    private static View page(DeviceView view) {
        return view.findViewById(R.id.scrollViewDeviceLayout);
    }

    private static boolean readOnce(DeviceView view) {
        return subtitle(view).matches(".* Rx: [1-9]\\d*");
    }

    /** The stand-in with both devices, the app polling it, and the device view of that row. */
    private DeviceView openDevice(int row) {
        startTwoDevices(false);
        configure("RTU_VIA_TCP", 300);
        return openRow(startApp(), row);
    }

    /** The edit button of the page's one read-write value. */
    private static ImageButton editButton(DeviceView view) {
        return find(page(view), ImageButton.class, null);
    }

    /** Opens the edit dialog, presses its buttons in turn, then Ok. */
    private static void edit(DeviceView view, String... presses) {
        editButton(view).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (String press : presses) {
            find(dialog.getWindow().getDecorView(), Button.class, press).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deviceViewShowsFramesAndReportsAFailedDevice() {
        DeviceView view = openDevice(0);
        waitFor("a read", () -> readOnce(view));
        assertTrue(subtitle(view), subtitle(view).startsWith("Controller Slave ID: 1 Rx: "));
        String page = text(page(view));
        // frames titled by frame type, in order of first use; expert-only attributes hidden
        assertTrue(page, page.startsWith("Measurements\nTemperature\n21.5 °C\n") && page.contains("Valve\n50 %\n")
                && page.contains("Trend\n5 K/h\n") && page.contains("Energy\n70000 kWh\n")
                && page.contains("Settings\nSetpoint\n20.0 °C\n") && page.contains("Status\nMode\nHeat\nFan stage\nStage 2\n")
                && page.contains("Commands\nReset alarms\n"));
        assertFalse(page, page.contains("Setpoint limit") || page.contains("Correction"));
        bus.removeUnit(1);
        waitFor("the error", () -> subtitle(view).endsWith("Rx: Error"));
        // a read that finishes after the screen paused starts no new reads
        controllers.get(controllers.size() - 1).pause();
        idleFor(1500); // a read under way finishes
        UIThreadMessage late = new UIThreadMessage();
        late.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_READ_DEVICE_VALUES_FINISHED;
        late.uiCmdReadDeviceValuesResult = UIThreadMessage.UI_CMD_READ_DEVICE_VALUES_RESULT.UI_CMD_READ_DEVICE_VALUES_NO_ERROR;
        late.validRxCounter = 1;
        late.errorId = -1;
        view.m_Handler.obtainMessage(0, late).sendToTarget();
        waitFor("the late result", () -> subtitle(view).matches(".* Rx: \\d+"));
        String paused = subtitle(view);
        idleFor(2500);
        assertEquals(paused, subtitle(view));
    }

    private static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(ms + " ms", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void editIsRefusedBeforeTheFirstReadThenWritesValueAndSaveCommand() {
        DeviceView view = openDevice(0);
        editButton(view).performClick();
        assertEquals("Not connected, try again later...", ShadowToast.getTextOfLatestToast());
        waitFor("a read", () -> readOnce(view));
        // 20.0 °C in steps of 0.1: +, +, - gives 20.1, raw 201
        edit(view, "+", "+", "-");
        waitFor("the value and the save command", () -> bus.getRegister(1, 4) == 201 && bus.getRegister(1, 2) == 165);
        waitFor("the new value read back", () -> text(page(view)).contains("Setpoint\n20.1 °C\n"));
        // one step down from 17.0 is 16.9, not 16.8
        bus.setRegister(1, 4, 170);
        waitFor("17.0 read", () -> text(page(view)).contains("Setpoint\n17.0 °C\n"));
        edit(view, "-");
        waitFor("raw 169", () -> bus.getRegister(1, 4) == 169);
    }

    @Test
    public void editOfA32BitValueWritesLowThenHighWord() {
        DeviceView view = openDevice(1);
        waitFor("a read", () -> readOnce(view));
        // registers 260 and 261 lie beyond an empty read window, which is padded
        assertTrue(text(page(view)), text(page(view)).contains("Operating hours\n100000 h\n") && text(page(view)).contains("Counter\n-2 \n"));
        edit(view, "+", "+", "+");
        waitFor("low word, high word, save command", () -> bus.getRegister(2, 16) == 1 && bus.getRegister(2, 17) == 0
                && bus.getRegister(2, 12) == 90);
    }

    @Test
    public void commandButtonWritesItsSendValue() {
        DeviceView view = openDevice(0);
        find(page(view), Button.class, "Reset alarms").performClick();
        waitFor("the command", () -> bus.getRegister(1, 9) == 1);
    }
}
