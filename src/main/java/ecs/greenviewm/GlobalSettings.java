package ecs.greenviewm;

public class GlobalSettings {
    /**
     * DeviceView and SettingsFragment must both use this name so they read the same settings.
     */
    public static final String sharedPrefFile = "ecs.greenviewm.globalsettings";  // name of the shared preferences file holding the global settings
}
