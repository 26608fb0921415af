/*
 * Drives the settings screen opened from the start screen's menu. It checks that the USB port list
 * offers the one attached adapter, that changing the TCP port first breaks polling and then
 * restores it, and that switching on expert mode shows expert-only attributes in the device view.
 * The poll-round count in the subtitle is the sign that reads get through.
 */
package ecs.greenviewm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;

/** The settings screen from the menu. */
public class SettingsTest extends BusTest {

    private SettingsFragment openSettings(StartScreen app) {
        shadowOf(app).clickMenuItem(R.id.settings);
        // The menu puts the fragment in place through the main looper, so the looper must be idled
        // before findFragmentById can return it.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) app.getSupportFragmentManager().findFragmentById(R.id.frameLayoutFragmentContainer);
    }

    private static int rounds(StartScreen app) {
        // Parses the count after "RX:", so "RX:12" gives 12. Any other subtitle, such as an error,
        // gives -1, which is below every count seen after a good round.
        return subtitle(app).startsWith("RX:") ? Integer.parseInt(subtitle(app).substring(3)) : -1;
    }

    @Test
    public void settingsListUsbPortsAndReconnectWithANewPort() {
        addUsbAdapter();
        startTwoDevices(false);
        configure("RTU_VIA_TCP", 300);
        StartScreen app = startApp();
        waitFor("a good round", () -> rounds(app) > 0);
        SettingsFragment settings = openSettings(app);
        ListPreference usbPort = settings.findPreference("usbPort");
        assertArrayEquals(new CharSequence[] {"/dev/bus/usb/001/002"}, usbPort.getEntries());
        EditTextPreference portSetting = settings.findPreference("port");
        portSetting.setText(Integer.toString(freePort()));
        waitFor("the connect error", () -> app.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        // The count is taken while the link is down. Once the right port is set back and the
        // snackbar's retry starts a new read, a larger count proves a read over that port.
        int before = rounds(app);
        portSetting.setText(Integer.toString(port));
        app.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor("a read with the right port", () -> rounds(app) > before);
    }

    @Test
    public void expertModeShowsExpertAttributesInTheDeviceView() {
        startTwoDevices(false);
        configure("RTU_VIA_TCP", 300);
        StartScreen app = startApp();
        SwitchPreferenceCompat expertMode = openSettings(app).findPreference("expertMode");
        expertMode.setChecked(true);
        // Popping the fragment returns to the start screen, so that its first device row can be
        // opened.
        app.getSupportFragmentManager().popBackStackImmediate();
        String page = text(openRow(app, 0).findViewById(R.id.scrollViewDeviceLayout));
        assertTrue(page, page.contains("Setpoint limit") && page.contains("Correction"));
    }
}
