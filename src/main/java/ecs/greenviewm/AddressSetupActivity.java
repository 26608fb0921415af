/*
 * Runs a screen that assigns consecutive bus slave addresses to devices one at a time. The user
 * picks how many of each device type to set up and a start address. The picks are stored in
 * SharedPreferences and expanded into six index-aligned lists, one entry per physical device. A
 * reused dialog then walks the user through each device, and each confirmation sends a
 * search-and-readdress command to the SynchronizeRegisterValues handler. Results and progress come
 * back as UIThreadMessage objects through MyHandler, which either moves on to the next device and
 * address or restores the controls and reports an error.
 */
package ecs.greenviewm;

import adapter.CommunicationThreadMessage;
import adapter.DeviceSpecification;
import adapter.SynchronizeRegisterValues;
import adapter.UIThreadMessage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AddressSetupActivity extends AppCompatActivity {

    static final String TAG = "AddressSetupActivity";
    ImageButton acceptButton;
    ImageButton cancelButton;
    ImageButton backButton;
    LinearLayout linearLayoutDevices;
    TextView textViewDevicesHeadline;
    TextView textViewProgress;
    /**
     * Device types offered on this screen; each one gets a quantity row, and its name is the
     * SharedPreferences key for that quantity.
     */
    private ArrayList<DeviceSpecification> deviceList;
    private ProgressBar pb;
    /**
     * A single dialog instance is reused for the opening notice and for every per-device prompt;
     * only its two text views are rewritten between showings.
     */
    private Dialog setupConfigurationDialog;
    private SharedPreferences mPrefs;
    /**
     * Defaults to 1 to match the start-address spinner's initial selection, which is index 0 and
     * holds the value 1.
     */
    private int startAddressRange = 1;
    /**
     * These six lists are parallel: index n in each describes the n-th device to address, so they
     * must always be filled and cleared together.
     */
    final ArrayList<String> deviceNamesTemp = new ArrayList<>();
    final ArrayList<Integer> deviceSlaveIDRegisterTemp = new ArrayList<>();
    final ArrayList<Integer> deviceTypeIDRegisterTemp = new ArrayList<>();
    final ArrayList<Integer> deviceTypeIDTemp = new ArrayList<>();
    final ArrayList<Integer> deviceCommandRegisterTemp = new ArrayList<>();
    final ArrayList<Integer> deviceCommandTemp = new ArrayList<>();

    /**
     * Index into the parallel lists of the device being addressed; -1 until startSetup sets it to
     * 0.
     */
    private int m_CurrentDeviceToConfigure = -1;
    MyHandler m_Handler;
    int m_TotalDevicesToConfigure;
    /**
     * True while the dialog still shows the opening notice, so the first button click only
     * switches to the first device prompt.
     */
    boolean m_ShowRemoveAllDevices = false;
    /**
     * Address sent for the current device; it starts at startAddressRange and rises by one after
     * each success, so with start 5 and three devices they get 5, 6 and 7.
     */
    private int currentAddressToWrite = 1;
    /**
     * Upper limit for both the quantity choices and the address range check in startSetup.
     */
    static final int MAX_DEVICES_ON_BUS = 247;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_setup);
        deviceList = StartScreen.getDeviceList();
        // Zugriff auf die globalSettings (Shared Preferences)
        mPrefs = this.getSharedPreferences(GlobalSettings.sharedPrefFile, Context.MODE_PRIVATE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(getString(R.string.MenuItemNameAddressSetup));

        pb = findViewById(R.id.progressBar);
        pb.setIndeterminate(false);
        // Initial maximum only; each progress message replaces it with the progressMax it carries.
        pb.setMax(MAX_DEVICES_ON_BUS);
        pb.setVisibility(ProgressBar.INVISIBLE);
        linearLayoutDevices = findViewById(R.id.setupAssistantLayout);
        textViewDevicesHeadline = findViewById(R.id.textViewLogHead);
        textViewProgress = findViewById(R.id.textViewProgress);


        int textColor = ResourcesCompat.getColor(getResources(), R.color.text, null);
        //Liste aller vorhanden Geräten-Typen (in device-List) durchsuchen üund entsprechend erzeugfen...
        for (DeviceSpecification d : deviceList) {
            LinearLayout ll_deviceSetup = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams_Parent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll_deviceSetup.setOrientation(LinearLayout.HORIZONTAL);
            ll_deviceSetup.setLayoutParams(layoutParams_Parent);
            TextView deviceName = new TextView(this);
            deviceName.setTextColor(textColor);
            deviceName.setText(String.format(getString(R.string.addressSetupQuantity), d.getDeviceName()));
            LinearLayout.LayoutParams layoutParamsSpinner = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
            deviceName.setLayoutParams(layoutParamsSpinner);


            Spinner spinner = new Spinner(this);
            spinner.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.abc_spinner_textfield_background_material, null));
            layoutParamsSpinner = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            spinner.setLayoutParams(layoutParamsSpinner);
            spinner.setPopupBackgroundResource(R.color.startScreen);
            // Quantity choices 0 to 247, which is 248 entries. Because entry i holds the value i,
            // a stored quantity can be passed straight to setSelection as a position.
            Integer[] items = new Integer[MAX_DEVICES_ON_BUS + 1];
            for(int i =0;i<MAX_DEVICES_ON_BUS+1;i++){
                items[i] = i;
            }
            ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
                    android.R.layout.simple_spinner_item, items);
            spinner.setAdapter(adapter);
            // Restores the last stored quantity for this type, with 0 as the default when none is
            // stored.
            spinner.setSelection(mPrefs.getInt(d.getDeviceName(), 0));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int quantity = (int) parent.getItemAtPosition(position);
                    //  Benutzereinstellungen schreiben
                    SharedPreferences.Editor edit = mPrefs.edit();
                    edit.putInt(d.getDeviceName(), quantity);
                    // commit writes synchronously, so startSetup reads the current quantities back
                    // from mPrefs rather than from the spinners.
                    edit.commit();
                    Log.d(TAG, "setOnItemSelectedListener: Writing to Prefs: " + d.getDeviceName() + " = " + quantity);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ll_deviceSetup.addView(deviceName);
            ll_deviceSetup.addView(spinner);
            linearLayoutDevices.addView(ll_deviceSetup);
        } // for all Devices in DeviceList

        // Auswahl der Startadresse
        LinearLayout startAddressLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams_Parent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        startAddressLayout.setOrientation(LinearLayout.HORIZONTAL);
        startAddressLayout.setLayoutParams(layoutParams_Parent);

        TextView startAddress = new TextView(this);
        startAddress.setTextColor(textColor);
        startAddress.setText(getResources().getString(R.string.addressSetupStartAddress));
        LinearLayout.LayoutParams layoutParamsSpinner = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
        startAddress.setLayoutParams(layoutParamsSpinner);

        Spinner spinnerStartAddressSetup = new Spinner(this);
        spinnerStartAddressSetup.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.abc_spinner_textfield_background_material, null));
        layoutParamsSpinner = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        spinnerStartAddressSetup.setLayoutParams(layoutParamsSpinner);
        spinnerStartAddressSetup.setPopupBackgroundResource(R.color.startScreen);

        // Start address choices 1 to 246, which is 246 entries, each being its index plus one.
        Integer[] itemsAddressRange = new Integer[MAX_DEVICES_ON_BUS - 1];
        for(int i =0;i<MAX_DEVICES_ON_BUS-1;i++){
            itemsAddressRange[i] = i + 1;
        }

        ArrayAdapter<Integer> adapterStartAdress = new ArrayAdapter<Integer>(this,
                android.R.layout.simple_spinner_item, itemsAddressRange);
        spinnerStartAddressSetup.setAdapter(adapterStartAdress);
        spinnerStartAddressSetup.setSelection(0);
        spinnerStartAddressSetup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only this field changes here; the value takes effect when startSetup copies it
                // into currentAddressToWrite.
                startAddressRange = (int) adapterView.getItemAtPosition(i);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        startAddressLayout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.greyBackground, null));
        startAddressLayout.addView(startAddress);
        startAddressLayout.addView(spinnerStartAddressSetup);
       linearLayoutDevices.addView(startAddressLayout);

        // Button - Setup Steuerung einrichten
        acceptButton = findViewById(R.id.imageButtonOk);
        acceptButton.setOnClickListener(view -> {
            startSetup();
        });

        cancelButton = findViewById(R.id.imageButtonCancel);
        cancelButton.setOnClickListener(view -> {
            cancelSetup();
        });

        backButton = findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(view -> {
            exitSetup();
        });

        // Idle state: cancel is hidden and accept and back are usable. cancelSetup and the finish
        // paths restore this same state.
        cancelButton.setVisibility(View.GONE);
        backButton.setEnabled(true);
        acceptButton.setEnabled(true);
        // The Handler is created here on the UI thread, so MyHandler.handleMessage runs on the
        // main looper and may touch views directly.
        m_Handler = new MyHandler(this);
        // Registers this screen's handler as the target for the results and progress messages from
        // SynchronizeRegisterValues.
        SynchronizeRegisterValues.setUiHandler(m_Handler);
    }

    private void exitSetup() {
        Log.d(TAG, "exitSetup: Starte StartScreen");
        this.finish();
    }

    private void cancelSetup() {
        Log.d(TAG, "cancelSetup: SET STOP SEARCH TO TRUE ");
        // Sets a static flag on SynchronizeRegisterValues. Nothing else here waits for the search
        // to stop, and the controls are restored at once.
        SynchronizeRegisterValues.stopSearch = true;
        cancelButton.setVisibility(View.GONE);
        backButton.setEnabled(true);
        acceptButton.setEnabled(true);
        linearLayoutDevices.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed Called");
        // Cancels before finishing so a running search gets the stop flag before the screen goes
        // away.
        cancelSetup();
        exitSetup();
    }

    /**
     * Expands the stored quantities into the per-device lists, checks that the address range fits,
     * and opens the guided dialog. Nothing is sent to a device until the dialog's button has been
     * pressed a second time.
     */
    private void startSetup() {
        int counter = 0;
        linearLayoutDevices.setVisibility(View.GONE);
        textViewDevicesHeadline.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        backButton.setEnabled(false);
        acceptButton.setEnabled(false);
        // The stored configuration is marked invalid before any device is touched, so a setup that
        // fails partway leaves it flagged.
        invalidateConfiguration(); // Konfiguration auf Ungültig setzen

// Temporäre Listen zum einrichten leeren...
        deviceNamesTemp.clear();
        // Clearing first keeps a second run from appending to the lists of the previous one.
        deviceSlaveIDRegisterTemp.clear();
        deviceTypeIDRegisterTemp.clear();
        deviceTypeIDTemp.clear();
        deviceCommandRegisterTemp.clear();
        deviceCommandTemp.clear();

        // Device types are expanded in deviceList order. For example, 2 of type A and 1 of type B
        // give indices 0 and 1 for A and index 2 for B.
        for (DeviceSpecification d : deviceList) {
            int deviceCount = mPrefs.getInt(d.getDeviceName(), 0);
            counter = counter + deviceCount;
            for (int i = 0; i < deviceCount; i++) {
                // Names carry a 1-based number per type, such as "1. A" and "2. A", so the dialog
                // can tell identical devices apart.
                deviceNamesTemp.add((i + 1) + ". " + d.getDeviceName());
                deviceSlaveIDRegisterTemp.add(d.getSlaveIDRegister());
                deviceTypeIDRegisterTemp.add(d.getTypeIDRegister());
                deviceTypeIDTemp.add(d.getTypeID());
                deviceCommandRegisterTemp.add(d.getCommandRegister());
                deviceCommandTemp.add(d.getCommandSaveParameter());
            }
        }

        // TotalDevices in SHaredPrefernces Schreiben
        SharedPreferences.Editor editor = mPrefs.edit();
        // The total is stored before the range check, so it is saved even when setup then stops
        // with the range error.
        editor.putInt("deviceCount", counter);
        editor.apply();

        // Addresses end at 247, so the last device must not be handed a higher one.
        if (startAddressRange + counter - 1 > MAX_DEVICES_ON_BUS) {
            // The last address is start plus count minus one. For start 240 and 10 devices that is
            // 249, which exceeds 247 and is rejected; 8 devices would end exactly at 247 and pass.
            cancelSetup();
            showErrorMessage(getString(R.string.addressSetupMsgBoxAddressRange, MAX_DEVICES_ON_BUS));
            return;
        }

        // Touching outside cannot close the dialog, so the button is the only way it leaves the
        // screen on its own.
        setupConfigurationDialog = new Dialog(this);
        setupConfigurationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupConfigurationDialog.setContentView(R.layout.config_dialog);
        setupConfigurationDialog.setCanceledOnTouchOutside(false);


        TextView countText = setupConfigurationDialog.findViewById(R.id.countText);
        countText.setText(String.format(getString(R.string.addressSetupMsgBoxRemoveAllDevicesHead), counter));
        TextView overView = setupConfigurationDialog.findViewById(R.id.overView);
        overView.setText(getResources().getText(R.string.addressSetupMsgBoxRemoveAllDevices));

        // These four fields drive the whole walk-through, and they are reset here on every run.
        // The dialog click handler, startConfigDeviceThread and the result handler all read them.
        m_TotalDevicesToConfigure = counter;
        m_CurrentDeviceToConfigure = 0;
        m_ShowRemoveAllDevices = true;
        currentAddressToWrite = startAddressRange;

        Button btnSetupAssistant = setupConfigurationDialog.findViewById(R.id.configButton);
        btnSetupAssistant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupConfigurationDialog.dismiss();

                // The first click only turns the "remove all devices" notice into the prompt for
                // the first device and reopens the same dialog. Every later click starts
                // addressing the device at m_CurrentDeviceToConfigure. With no device to address,
                // the first click restores the controls instead.
                if(m_ShowRemoveAllDevices && m_TotalDevicesToConfigure == 0){
                    cancelSetup();
                }else if(m_ShowRemoveAllDevices){
                    Log.d(TAG,"OnClick: Show Remove Alle Devices");
                    countText.setText(getString(R.string.addressSetupMsgBoxAddHead,
                            m_CurrentDeviceToConfigure + 1,
                            m_TotalDevicesToConfigure));
                    overView.setText(getString(R.string.addressSetupMsgBoxAdd,deviceNamesTemp.get(m_CurrentDeviceToConfigure)));
                    m_ShowRemoveAllDevices = false;
                    setupConfigurationDialog.show();
                }else{
                    Log.d(TAG,"Onclick: Config Device!");
                    startConfigDeviceThread();
                }

            }
        });
        setupConfigurationDialog.show();
    } // startSetup

    /**
     * Builds one command from the entries at m_CurrentDeviceToConfigure and posts it to the
     * communication handler. The reply arrives later through MyHandler.
     */
    private void startConfigDeviceThread() {
        // The progress bar and text are cleared before each device, so values from the previous
        // device do not show.
        pb.setProgress(0);
        textViewProgress.setText("");
        pb.setVisibility(ProgressBar.VISIBLE);

        Log.d(TAG,"configDevice: Send Message CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS ");
        Message msg = Message.obtain();
        CommunicationThreadMessage threadMessage = new CommunicationThreadMessage();
        threadMessage.syncCmd = CommunicationThreadMessage.CMD_t.CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADRESS;
        threadMessage.slaveAddressNew = currentAddressToWrite;
        // The same index is read from all five per-device lists, and it must be inside their size.
        // The dialog handler only calls this method when the total is at least one.
        threadMessage.slaveIDRegister = deviceSlaveIDRegisterTemp.get(m_CurrentDeviceToConfigure);
        threadMessage.typeID = deviceTypeIDTemp.get(m_CurrentDeviceToConfigure);
        threadMessage.typeIDRegister = deviceTypeIDRegisterTemp.get(m_CurrentDeviceToConfigure);
        threadMessage.commandRegister = deviceCommandRegisterTemp.get(m_CurrentDeviceToConfigure);
        threadMessage.savecommand = deviceCommandTemp.get(m_CurrentDeviceToConfigure);
        msg.obj = threadMessage;
        // The message goes to the static handler on SynchronizeRegisterValues; this method does
        // not wait for a result.
        SynchronizeRegisterValues.m_Handler.sendMessage(msg);

    }

    /**
     * Konfig als Ungültig Deklarieren
     * in SharedPreferences "false" schreiben
     */
    private void invalidateConfiguration() {
        // apply writes asynchronously; the flag is stored under the key "configurationOK".
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("configurationOK", false);
        editor.apply();
    }


    /**
     * Each call builds and shows a new modal alert whose only exit is the OK button, because back
     * and outside touches are disabled.
     */
    private void showErrorMessage(String text) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setCancelable(false); //disallow canceling of dialog by clicking outside or back button
        alertDialog.setTitle("Error");
        alertDialog.setMessage(text);
        alertDialog.setCancelable(false);
        alertDialog.setIcon(R.mipmap.ic_greenviewm_logo);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Same as showErrorMessage except for the title. Several calls in a row open several separate
     * alerts.
     */
    private void showInfoMessage(String text) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setCancelable(false); //disallow canceling of dialog by clicking outside or back button
        alertDialog.setTitle("Info");
        alertDialog.setMessage(text);
        alertDialog.setCancelable(false);
        alertDialog.setIcon(R.mipmap.ic_greenviewm_logo);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Decides what follows a finished search. On success it either prompts for the next device or
     * ends the run. On any failure it shows the matching error and returns the screen to its idle
     * controls.
     */
    private void onSearchDeviceAndChangeSlaveAddressFinished(UIThreadMessage.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT address_result, int oldAddress, int newAddress) {
        switch (address_result) {
            case UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_NO_ERROR -> {
                // More devices remain while the index is below total minus one. With 3 devices,
                // success at index 0 or 1 moves on, and success at index 2 ends the run.
                if (m_CurrentDeviceToConfigure < m_TotalDevicesToConfigure - 1) {
                    // The address and the index advance together, so the next command pairs the
                    // next device with the next address.
                    currentAddressToWrite++;
                    m_CurrentDeviceToConfigure = m_CurrentDeviceToConfigure + 1;

                    // The same text views the click handler rewrites are looked up again here from
                    // the reused dialog.
                    TextView countText = setupConfigurationDialog.findViewById(R.id.countText);
                    TextView overView = setupConfigurationDialog.findViewById(R.id.overView);

                    countText.setText(getString(R.string.addressSetupMsgBoxAddHead,
                            m_CurrentDeviceToConfigure + 1,
                            m_TotalDevicesToConfigure));
                    overView.setText(getString(R.string.addressSetupMsgBoxAdd,deviceNamesTemp.get(m_CurrentDeviceToConfigure)));
                    setupConfigurationDialog.show();

                } else {
                    // Last device done: the controls go back to the idle state and a completion
                    // notice is shown.
                    cancelButton.setVisibility(View.GONE);
                    backButton.setEnabled(true);
                    acceptButton.setEnabled(true);
                    linearLayoutDevices.setVisibility(View.VISIBLE);
                    //Alarm schlagen...
                    showInfoMessage(getString(R.string.addressSetupMsgBoxComplete));
                }

                // These two notices run after either branch, so every success, the last one
                // included, also reports the old and new address it received.
                showInfoMessage(getString(R.string.addressSetupMsgBoxRemoveDevice));
                showInfoMessage(getString(R.string.addressSetupMsgBoxWriteSuccessfully,oldAddress, newAddress));
            }
            // Each failure case shows its own message and then restores the idle controls. The
            // index and address are left as they are, and a new run through startSetup resets
            // them.
            case UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_CANCELED -> {
                //Alarm schlagen...
                showErrorMessage(getString(R.string.addressSetupMsgBoxCanceled));
                cancelButton.setVisibility(View.GONE);
                backButton.setEnabled(true);
                acceptButton.setEnabled(true);
                linearLayoutDevices.setVisibility(View.VISIBLE);
            }
            case UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_DEVICE_NOT_FOUND -> {
                //Alarm schlagen...
                showErrorMessage(getString(R.string.addressSetupMsgBoxDeviceNotFound));
                cancelButton.setVisibility(View.GONE);
                backButton.setEnabled(true);
                acceptButton.setEnabled(true);
                linearLayoutDevices.setVisibility(View.VISIBLE);
            }
            case UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_WRITE_ERROR -> {
                //Alarm schlagen...
                showErrorMessage(getString(R.string.addressSetupMsgBoxWriteError));
                cancelButton.setVisibility(View.GONE);
                backButton.setEnabled(true);
                acceptButton.setEnabled(true);
                linearLayoutDevices.setVisibility(View.VISIBLE);
            }
            case UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_CONNECT_ERROR -> {
                //Alarm schlagen...
                showErrorMessage(getString(R.string.addressSetupMsgBoxConnectError));
                cancelButton.setVisibility(View.GONE);
                backButton.setEnabled(true);
                acceptButton.setEnabled(true);
                linearLayoutDevices.setVisibility(View.VISIBLE);
            }
            case UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_WRONG_ID -> {
                showErrorMessage(getString(R.string.addressSetupMsgBoxWrongIdError));
                cancelButton.setVisibility(View.GONE);
                backButton.setEnabled(true);
                acceptButton.setEnabled(true);
                linearLayoutDevices.setVisibility(View.VISIBLE);
            }
            default -> {
            }
        }
    }

    /*********************************************************
     *                     MyHandler
     *********************************************************/
    static class MyHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while the communication side still holds
         * this handler.
         */
        private final WeakReference<AddressSetupActivity> weakActivity;

        public MyHandler(AddressSetupActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A result that arrives after the user left the screen has nothing left to show on.
            if (weakActivity.get() == null || weakActivity.get().isDestroyed()) return;
            // Every message sent to this handler is expected to carry a UIThreadMessage in obj.
            UIThreadMessage message = (UIThreadMessage) msg.obj;
            switch (message.uiCMD) {
                case UI_CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_FINISHED: {
                    // Progress display is cleared before the result is handled, whatever that
                    // result is.
                    weakActivity.get().pb.setVisibility(ProgressBar.INVISIBLE);
                    weakActivity.get().textViewProgress.setText("");
                    weakActivity.get().onSearchDeviceAndChangeSlaveAddressFinished(message.uiInfoSearchDeviceAndChangeSlaveAddressResult, message.oldAddress, message.newAddress);
                }
                break;

                case UI_CMD_SEARCH_DEVICE_PROGRESS: {
                    Log.d(TAG,"handleMessage: UI_CMD_SEARCH_DEVICE_PROGRESS!");
                    int progress = message.progress;
                    int progressMax = message.progressMax;
                    // The maximum is set before the progress, so the bar scales to the range the
                    // sender reports, for example 12 of 247.
                    weakActivity.get().pb.setMax(progressMax);
                    weakActivity.get().pb.setProgress(progress);
                    weakActivity.get().textViewProgress.setText(String.format(weakActivity.get().getString(R.string.addressSetupTextViewProgressInfo), progress, progressMax));
                }
                break;

                default:
                    break;
            }


        }

    } // MyHandler
}
