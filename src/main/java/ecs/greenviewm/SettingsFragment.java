/*
 * Builds the settings screen from greenviewm_settings, stored in the same shared preferences file
 * that DeviceView reads expertMode from. It fills the usbPort list with the device names of
 * StartScreen.possibleSerialPorts.
 */
package ecs.greenviewm;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = "SETTINGS Fragment";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // get preference manager
        PreferenceManager prefManager = getPreferenceManager();

        // Must come before setPreferencesFromResource so the inflated preferences read and write
        // this file rather than the default one.
        prefManager.setSharedPreferencesName(GlobalSettings.sharedPrefFile);     // set name of shared preference

        // bind to settings
        setPreferencesFromResource(R.xml.greenviewm_settings, rootKey);

        // fill USB ports
        ArrayList<CharSequence> usbPorts = new ArrayList<>();
        for (UsbDevice serialDevice : StartScreen.possibleSerialPorts) {
            CharSequence name = serialDevice.getDeviceName();
            usbPorts.add(name);
            Log.d(TAG, "Found USB device: " + name);
        }

        // set the USB port names as entries and values of the list preference
        ListPreference usbList = prefManager.findPreference("usbPort");

        CharSequence[] charSequences = usbPorts.toArray(new CharSequence[0]);
        // The same names serve as labels and as stored values, so the saved usbPort value is the
        // device name itself. With no ports found both arrays are empty.
        CharSequence[] valueSequences = usbPorts.toArray(new CharSequence[0]);

        usbList.setEntries(charSequences);
        usbList.setEntryValues(valueSequences);

    }
}
