package ecs.greenviewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ModbusDeviceStandIn;

/**
 * Starts the app's own screens under Robolectric against the device stand-in: unit 1 a Controller,
 * unit 2 a Sensor, both with the register values below.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BusTest {
    protected ModbusDeviceStandIn bus;
    protected int port;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Starts the stand-in (RTU frames unless modbusTcp) with the given units, or none. */
    protected void startBus(boolean modbusTcp, String... units) {
        bus = new ModbusDeviceStandIn(new File("src/main/res/xml/devices.xml"), modbusTcp);
        for (String unit : units) {
            String[] u = unit.split("=");
            bus.addUnit(Integer.parseInt(u[0]), u[1]);
        }
        port = bus.start(port);
    }

    /** Controller at 1 and Sensor at 2, with readable values in their registers. */
    protected void startTwoDevices(boolean modbusTcp) {
        startBus(modbusTcp, "1=Controller", "2=Sensor");
        int pressure = Float.floatToIntBits(1013.25f);
        // unit, register, value
        int[][] values = {{1, 3, 215}, {1, 4, 200}, {1, 5, 300}, {1, 6, 1}, {1, 7, 0x0232}, {1, 8, 0x05FB},
                {1, 20, 4464}, {1, 21, 1}, {2, 13, 455}, {2, 14, pressure & 0xFFFF}, {2, 15, pressure >>> 16},
                {2, 16, 0xFFFE}, {2, 17, 0xFFFF}, {2, 18, 0x5A01}, {2, 260, 34464}, {2, 261, 1}};
        for (int[] v : values) {
            bus.setRegister(v[0], v[1], v[2]);
        }
    }

    /** A USB serial adapter as UsbManager reports it, with the user's permission. */
    protected static UsbDevice addUsbAdapter() {
        UsbDevice adapter = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "stand-in",
                "serial adapter", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(adapter, true);
        return adapter;
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(GlobalSettings.sharedPrefFile, Context.MODE_PRIVATE);
    }

    /** Points the settings at the stand-in and stores the mapping of Controller 1 and Sensor 2. */
    protected void configure(String protocol, int timeoutResponse) {
        prefs().edit().putString("protocol", protocol).putString("ip", "127.0.0.1")
                .putString("port", Integer.toString(port)).putString("timeoutConnect", "500")
                .putString("timeoutResponse", Integer.toString(timeoutResponse))
                .putBoolean("configurationOK", true).putInt("deviceCount", 2)
                .putInt("0", 1).putInt("1", 101).putInt("2", 2).putInt("3", 102).commit();
    }

    protected <T extends android.app.Activity> T start(ActivityController<T> controller) {
        controllers.add(controller);
        return controller.setup().get();
    }

    protected ActivityController<StartScreen> appController;

    protected StartScreen startApp() {
        appController = Robolectric.buildActivity(StartScreen.class);
        return start(appController);
    }

    /** Opens the screen that the app asked for, pausing the app as Android does. */
    @SuppressWarnings("unchecked")
    protected <T extends android.app.Activity> T openNext(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (appController != null && from == appController.get()) {
            appController.pause();
        }
        return start(Robolectric.buildActivity(type, intent));
    }

    /** The message of the dialog shown last. */
    protected static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static int freePort() {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, as the app's own UI thread would. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String subtitle(androidx.appcompat.app.AppCompatActivity activity) {
        CharSequence s = activity.getSupportActionBar().getSubtitle();
        return s == null ? "" : s.toString();
    }

    /** The first view of that type showing that text (any view of that type for null), or null. */
    protected static <V extends View> V find(View view, Class<V> type, String shown) {
        if (type.isInstance(view) && (shown == null || ((TextView) view).getText().toString().equals(shown))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the device of that overview row, as a tap on the row does. */
    protected DeviceView openRow(StartScreen app, int row) {
        ListView list = app.findViewById(R.id.startscreen_listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return openNext(app, DeviceView.class);
    }

    /** All texts shown in a view tree, one per line. */
    protected static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The overview rows as the list adapter builds them. */
    protected static String overview(StartScreen app) {
        ListView list = app.findViewById(R.id.startscreen_listView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(text(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the test
            }
        }
        if (bus != null) {
            bus.stop();
        }
    }
}
