/*
 * Lets the user choose how many devices to search for on the bus, starts the search on the
 * communication side and shows its log, progress and result. The chosen count is saved in shared
 * preferences and sent in a CMD_SEARCH_FOR_DEVICES message to SynchronizeRegisterValues' handler.
 * Results come back as UIThreadMessage objects to MyHandler, which onCreate registers as the UI
 * handler. Starting a search clears the stored "configurationOK" flag, and only a search that ends
 * without error sets it again. Cancelling works through the static stopSearch flag rather than a
 * message.
 */
package ecs.greenviewm;

import adapter.CommunicationThreadMessage;
import adapter.SynchronizeRegisterValues;
import adapter.UIThreadMessage;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;

public class DeviceSearchActivity extends AppCompatActivity {

    /**
     * Upper bound of the count spinner, which offers 1 to 247, and the starting maximum of the
     * progress bar.
     */
    final static int MAX_DEVICES_ON_BUS = 247;
    ImageButton acceptButton;
    ImageButton cancelButton;
    ImageButton backButton;
    private int deviceCount;
    private TextView textViewLog;
    private ProgressBar pb;
    TextView textViewProgress;

    /**
     * Holds "deviceCount", restored on the next visit, and "configurationOK", which the search
     * result writes.
     */
    private SharedPreferences mPrefs;

    static final String TAG = "DeviceSearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_search);


        mPrefs = getSharedPreferences(GlobalSettings.sharedPrefFile,MODE_PRIVATE);

        //Titel und Untertitel setzen
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(getString(R.string.MenuItemNameDeviceSearch));

        //Textview fuer fortschritt
        textViewProgress = findViewById(R.id.textViewProgress);
        textViewLog = findViewById(R.id.textViewLog);
        textViewLog.setMovementMethod(new ScrollingMovementMethod());

        //Progress Bar fuer alle Geraete bei Geraetesuche
        pb = findViewById(R.id.progressBar);
        pb.setIndeterminate(false);
        pb.setMax(MAX_DEVICES_ON_BUS);
        pb.setVisibility(View.INVISIBLE);

        //Spinner fuer Anzahl der zu suchenden Geraete
        deviceCount = mPrefs.getInt("deviceCount", 1);
        // Filled with boxed values 1 to MAX_DEVICES_ON_BUS, so item index i shows i + 1.
        Integer [] items = new Integer[MAX_DEVICES_ON_BUS];
        for(int i = 0;i < MAX_DEVICES_ON_BUS;i++)
        {
            items[i] = i + 1;
        }
        ArrayAdapter<Integer> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        Spinner sItems = findViewById(R.id.spinnerNumberOfDevices);
        sItems.setAdapter(adapter);

        // Turns the stored count back into an index: a saved count of 5 selects index 4, and the
        // default 1 selects index 0.
        sItems.setSelection(deviceCount - 1);
        sItems.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.abc_spinner_textfield_background_material, null));   //Hintergrund des Spinners

        sItems.setPopupBackgroundResource(R.color.startScreen);

        sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Reads the Integer shown at the position, not the position itself, and stores it
                // at once so it persists without a search.
                deviceCount = (Integer)parent.getItemAtPosition(pos);
                SharedPreferences.Editor mPrefEditor = mPrefs.edit();
                mPrefEditor.putInt("deviceCount", deviceCount);
                mPrefEditor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do Nothing
            }
        });


        //Ok Button Startet Geraetesuche
        acceptButton = findViewById(R.id.imageButtonOk);
        acceptButton.setOnClickListener(view -> startDeviceSearch());

        //Cancel button bricht die Geraetesuche ab
        cancelButton = findViewById(R.id.imageButtonCancel);
        cancelButton.setOnClickListener(view -> cancelDeviceSearch());

        //Zurueckbutton beendet die Activity und kehrt zur Startscreen Activity zurueck
        backButton = findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(view -> exitDeviceSearch());

        //Abbrechen Button ist erst sichtbar wenn der Vorgang Laeuft
        cancelButton.setVisibility(View.GONE);
        //Zurueck und Set Button sind aktiv solange der Vorgang nicht laeuft
        backButton.setEnabled(true);
        acceptButton.setEnabled(true);

        // Results from the search thread only reach this screen through the handler set here,
        // which also keeps it in m_Handler.
        SynchronizeRegisterValues.setUiHandler(m_Handler = new MyHandler(this));

    }

    //Verlassen der Activity
    private void exitDeviceSearch() {
        Log.d(TAG,"exitDeviceSearch: Starte StartScreen");
        finish();
    }

    //Abbrechen der Geraetesuche
    private void cancelDeviceSearch() {
        Log.d(TAG,"cancelDeviceSearch: SET STOP SEARCH TO TRUE ");
        // Static flag read by the search side; the UI is reset here immediately instead of waiting
        // for the finished message.
        SynchronizeRegisterValues.stopSearch = true;
        pb.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        backButton.setEnabled(true);
        acceptButton.setEnabled(true);
    }

    //Zurueck Taste
    @Override
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed Called");
        // Sets the stop flag before finishing so a running search is asked to stop rather than
        // left running.
        cancelDeviceSearch();
        exitDeviceSearch();
    }

    //Starte Geraetesuche
    private void startDeviceSearch() {
        cancelButton.setVisibility(View.VISIBLE);
        // The back and OK buttons stay disabled until the search ends or is cancelled, so a second
        // search cannot start on top of one.
        backButton.setEnabled(false);
        acceptButton.setEnabled(false);

        //Nach jeder Suche ist die Konfiguration neu und nicht mehr gueltig
        invalidateConfiguration();

        //Fortschrittsanzeige wird zurueckgesetzt und sichtbar gemacht
        pb.setProgress(0);
        // Clears the text left from an earlier run; the handler fills it as progress messages
        // arrive.
        textViewProgress.setText("");
        pb.setVisibility(View.VISIBLE);
        textViewProgress.setVisibility(View.VISIBLE);

        Log.d(TAG,"startDeviceSearch: Send Message CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS ");

        // Message.obtain() takes a message from the shared pool; the command object carries the
        // search type and the count.
        Message msg = Message.obtain();
        CommunicationThreadMessage syncCmdMsg = new CommunicationThreadMessage();
        syncCmdMsg.syncCmd = CommunicationThreadMessage.CMD_t.CMD_SEARCH_FOR_DEVICES;
        // The count chosen in the spinner tells the search how many devices to expect.
        syncCmdMsg.deviceCount = deviceCount;
        msg.obj = syncCmdMsg;
        SynchronizeRegisterValues.m_Handler.sendMessage(msg);

    }

    //Invalidiere Tastenkonfiguration beim durchsuchen der Geraete
    private void invalidateConfiguration() {
        SharedPreferences.Editor mPrefEditor = mPrefs.edit();
        // Written asynchronously with apply(); set true again only in the no-error branch of
        // onSearchDevicesFinished.
        mPrefEditor.putBoolean("configurationOK", false);
        mPrefEditor.apply();
    }

    //Zeige Informationen auf dem Bildschirm an
    private void showInfoMessage(String message) {
        // A destroyed screen has no window left to show a dialog on.
        if (isDestroyed()) return;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setCancelable(false);
        builder.setTitle("Info");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_greenviewm_logo);
        builder.setPositiveButton(
                "OK",
                (dialog, which) -> dialog.dismiss());
        // The only button dismisses the dialog, and it cannot be closed by touching outside.
        builder.create().show();
    }

    MyHandler m_Handler;

    /**
     * Built with the no-argument Handler constructor in onCreate, so it handles messages on the
     * main thread. The weak reference lets the activity be collected while the search thread still
     * holds this handler.
     */
    static class MyHandler extends Handler {

        private final WeakReference<DeviceSearchActivity> weakActivity;

        public MyHandler(DeviceSearchActivity activity) {
            this.weakActivity = new WeakReference<> (activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The activity may already be collected when a result arrives after the user left.
            if (weakActivity.get() == null) return;
            // Every message sent to this handler must carry a UIThreadMessage in obj, or this cast
            // throws.
            UIThreadMessage threadMessage = (UIThreadMessage) msg.obj;

            switch(threadMessage.uiCMD)
            {
                case UI_CMD_MESSAGE: {
                    Log.d(TAG, "handleMessage: UI_CMD_MESSAGE!");

                    String message = threadMessage.message;

                    // Each log message is appended as its own line, so the log grows across
                    // searches until the screen is recreated.
                    weakActivity.get().textViewLog.append(message + "\n");

                    Editable etext = weakActivity.get().textViewLog.getEditableText();
                    // Puts the cursor at the end of the appended text.
                    Selection.setSelection(etext, etext.length());

                    break;
                }

                case UI_CMD_SEARCH_DEVICE_PROGRESS: {
                    Log.d(TAG, "handleMessage: UI_CMD_SEARCH_DEVICE_PROGRESS!");

                    int progress = threadMessage.progress;
                    int progressMax = threadMessage.progressMax;

                    // The maximum comes with each message and replaces the 247 set in onCreate;
                    // progress 3 with max 10 shows a bar at 3 of 10 and the progress string filled
                    // with 3 and 10.
                    weakActivity.get().pb.setMax(progressMax);
                    weakActivity.get().pb.setProgress(progress);
                    weakActivity.get().textViewProgress.setText(String.format(weakActivity.get().getString(R.string.addressSetupTextViewProgressInfo), progress, progressMax));

                    break;
                }

                case UI_CMD_SEARCH_DEVICES_FINISHED: {
                    Log.d(TAG, "handleMessage: UI_CMD_SEARCH_DEVICES_FINISHED!");
                    // Control is handed to onSearchDevicesFinished, which restores the buttons and
                    // shows the outcome.
                    onSearchDevicesFinished(threadMessage.uiInfoSearchDevicesResult);

                    break;
                }

                default:
                    break;
            }

        }


        /**
         * Puts the controls back into their idle state for every outcome, then shows a dialog
         * naming the result.
         */
        private void onSearchDevicesFinished(UIThreadMessage.UI_INFO_SEARCH_DEVICES_RESULT result)
        {
            weakActivity.get().cancelButton.setVisibility(View.GONE);
            weakActivity.get().backButton.setEnabled(true);
            weakActivity.get().acceptButton.setEnabled(true);
            weakActivity.get().pb.setVisibility(View.GONE);
            weakActivity.get().textViewProgress.setVisibility(View.GONE);

            switch(result) {
                // Only this outcome marks the stored configuration as valid again after
                // startDeviceSearch cleared it.
                case UI_INFO_SEARCH_DEVICES_NO_ERROR:
                    weakActivity.get().showInfoMessage(weakActivity.get().getString(R.string.DeviceSearchComplete));
                    SharedPreferences.Editor mPrefEditor = weakActivity.get().mPrefs.edit();
                    mPrefEditor.putBoolean("configurationOK", true);
                    mPrefEditor.apply();
                    break;

                case UI_INFO_SEARCH_DEVICES_CONNECT_ERROR:
                    weakActivity.get().showInfoMessage(weakActivity.get().getString(R.string.DeviceSearchConnectError));
                    break;

                case UI_INFO_SEARCH_DEVICES_NOT_ALL_DEVICES_FOUND:
                    weakActivity.get().showInfoMessage(weakActivity.get().getString(R.string.DeviceSearchNotAllDevicesFound));
                    break;

                case UI_INFO_SEARCH_DEVICES_CANCELED:
                    weakActivity.get().showInfoMessage(weakActivity.get().getString(R.string.DeviceSearchCanceled));
                    break;

                case UI_INFO_SEARCH_DEVICES_DEVICE_NOT_IDENTIFIED:
                    weakActivity.get().showInfoMessage(weakActivity.get().getString(R.string.DeviceSearchDeviceNotIdentified));
                    break;

                // Any other result only leaves the idle state restored, with no dialog.
                default:
                    break;

            }
        }

    }


}
