package ecs.greenviewm;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the polls of the start screen over Modbus TCP and over RTU through the USB adapter. */
public class LinksTest extends BusTest {

    @Test
    public void modbusTcpReadsBothDevices() {
        startTwoDevices(true);
        configure("TCP", 300);
        StartScreen app = startApp();
        waitFor("a good round over Modbus TCP", () -> subtitle(app).startsWith("RX:"));
        String rows = overview(app);
        assertTrue(rows, rows.contains("21.5 °C") && rows.contains("45.5 %"));
    }

    @Test
    public void rtuViaUsbReadsBothDevicesOnceThePortIsGranted() {
        startTwoDevices(false);
        System.setProperty("usbserial.standin.port", Integer.toString(port));
        UsbDevice adapter = addUsbAdapter();
        configure("RTU_VIA_USB", 300);
        prefs().edit().putString("usbPort", adapter.getDeviceName()).commit();
        StartScreen app = startApp();
        // The app asks for the port and reports the link down until the user grants it.
        waitFor("the snackbar", () -> app.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        app.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor("a good round over USB", () -> subtitle(app).startsWith("RX:"));
        String rows = overview(app);
        assertTrue(rows, rows.contains("21.5 °C") && rows.contains("45.5 %"));
    }
}
