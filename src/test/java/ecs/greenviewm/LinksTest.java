package ecs.greenviewm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static protocols.modbus.io.ModbusTCPTransactionTest.frame;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import com.felhr.usbserial.UsbSerialDevice;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersResponse;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import protocols.modbus.io.ModbusUSBTransport;

/** The polls of the start screen over Modbus TCP and over RTU through the USB adapter, and the USB framing. */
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
        waitFor("the snackbar", () -> snackbar(app) != null);
        // plugged in again before it was ever opened: the app asks for it once more
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, adapter));
        grantAndRetry(app);
        waitFor("a good round over USB", () -> subtitle(app).startsWith("RX:"));
        String rows = overview(app);
        assertTrue(rows, rows.contains("21.5 °C") && rows.contains("45.5 %"));
        // unplugged: the link is reported down until the port is granted and opened again
        waitFor("the old snackbar gone", () -> snackbar(app) == null);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, adapter));
        waitFor("the snackbar after unplugging", () -> snackbar(app) != null);
        String before = subtitle(app);
        grantAndRetry(app);
        waitFor("a good round after plugging in", () -> subtitle(app).startsWith("RX:") && !subtitle(app).equals(before));
    }

    /** What the USB transport sends, read through a loopback socket in place of the serial line, and the replies it parses. */
    @Test
    public void usbTransportSendsOnlyTheFrameAndReadsEachReplyLength() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("usbserial.standin.port", Integer.toString(server.getLocalPort()));
            UsbSerialDevice device = UsbSerialDevice.createUsbSerialDevice(addUsbAdapter(), null);
            device.open();
            ModbusUSBTransport transport = new ModbusUSBTransport(device, 300);
            ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(0, 2);
            request.setUnitID(1);
            transport.writeMessageCRC(request);
            device.close();
            try (Socket sent = server.accept()) {
                assertArrayEquals(frame(1, 3, 0, 0, 0, 2), sent.getInputStream().readAllBytes());
            }
            // a write-multiple reply carries no byte count, an exception reply only its code
            transport.m_InputOutputStream.write(frame(1, 16, 0, 4, 0, 2));
            assertTrue(transport.readResponseCRC() instanceof WriteMultipleRegistersResponse);
            transport.m_InputOutputStream.write(frame(1, 0x83, 2));
            assertEquals(2, ((ExceptionResponse) transport.readResponseCRC()).getExceptionCode());
        }
    }

    private static View snackbar(StartScreen app) {
        return app.findViewById(com.google.android.material.R.id.snackbar_action);
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grantAndRetry(StartScreen app) {
        send(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        snackbar(app).performClick();
    }
}
