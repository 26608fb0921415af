package ecs.greenviewm;

import adapter.Attribute;
import adapter.CommunicationThreadMessage;
import adapter.DeviceSpecification;
import adapter.SynchronizeRegisterValues;
import adapter.UIThreadMessage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.felhr.usbserial.SerialPortBuilder;
import com.felhr.usbserial.SerialPortCallback;
import com.felhr.usbserial.UsbSerialDevice;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import protocols.StatusLog;

/**
 * StartScreen is the main activity, which starts first
 * It manages all layouts by itself and has the menu
 * If the configuration is not OK a dialog is shown first
 * A worker thread for the slaves is started
 */
public class StartScreen extends AppCompatActivity
{
    static final String TAG = "StartScreen";

    private final Context context = this;

    // Object of StartScreen needed from other threads to access UI
    // like show snackbar.
    public MyHandler m_Handler;

    private ActionBar bar;
    // All device specifications from devices.xml are stored in this list
    // List can be passed to other views to show information
    private static ArrayList<DeviceSpecification> deviceSpecificationList;

    // Main log object. This should be defined static, to get reference from other views
    public static StatusLog log;

    // Worker thread who can read and write the register values from modbus slaves
    public SynchronizeRegisterValues sync;
    private Timer valueTimer;

    private static int rxCounter;

    private DeviceOverviewFragment deviceOverviewFragment;

    public static List<UsbDevice> possibleSerialPorts;

    SharedPreferences mPrefs;

    private boolean valueTimerRunning = false;

    SharedPreferences.OnSharedPreferenceChangeListener splistener;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate!");


        setContentView(R.layout.activity_startscreen);

        // Get SharedPreferences for the settings from the whole app
        // The mode MODE_PRIVATE specifies that only this application can access this variables / opening the preference file with MODE_PRIVATE
        // --> other applications can't read and write to this file
        mPrefs = this.getSharedPreferences(GlobalSettings.sharedPrefFile, Context.MODE_PRIVATE);

        bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);

        // An empty list is set first, so if parsing fails with an XML or IO error, getDeviceList
        // and the worker get an empty list instead of null. A NumberFormatException from a bad
        // number in devices.xml is not caught here and leaves onCreate.
        deviceSpecificationList = new ArrayList<>();

        //read device.xml file in
        try
        {
            deviceSpecificationList = parseXML(this.getResources().getXml(R.xml.devices));
        }
        catch (XmlPullParserException | IOException e)
        {
            e.printStackTrace();
        }

        // Created before the configuration check, because that branch writes to it, and before the
        // worker, which receives it.
        log = new StatusLog();


        if (!mPrefs.getBoolean("configurationOK", false))
        {
            // Configuration fail, show dialog

            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);


            builder.setTitle(context.getResources().getString(R.string.first_configurationDialogHeadline));
            builder.setMessage(context.getResources().getString(R.string.greenViewInformation));
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.ic_greenviewm_logo);
            builder.setPositiveButton("OK", (dialog, id) -> dialog.cancel());
            // The builder is reused. create() takes the settings at that moment, so infoDialog keeps
            // the information text and setupDialog gets the setup text. setupDialog is shown
            // second and so lies on top of infoDialog.
            AlertDialog infoDialog = builder.create();
            infoDialog.show();

            builder.setTitle(context.getResources().getString(R.string.first_configurationDialogHeadline));
            builder.setMessage(context.getResources().getString(R.string.first_configurationDialog));
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.ic_greenviewm_logo);
            builder.setPositiveButton("OK", (dialog, id) -> dialog.cancel());
            AlertDialog setupDialog = builder.create();
            setupDialog.show();

            log.addLogString("Configuration fail! Please start Setup Assistant");
        }

        m_Handler = new MyHandler(this);

        //start worker thread that reads register value
        sync = new SynchronizeRegisterValues(m_Handler, this, log, deviceSpecificationList, mPrefs);
        sync.start();

        //start Fragement For Start Screen
        deviceOverviewFragment = new DeviceOverviewFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutFragmentContainer,
                        deviceOverviewFragment)
                .commit();

        // OnSharedPreferenceChangeListener with lambda expression:

        splistener = (sharedPreferences, key) ->
        {
            Log.d(TAG, "OnSharedPreferenceChangeListener");

            // Message.obtain takes a message from the global pool instead of allocating a new one.
            Message msg = Message.obtain();
            CommunicationThreadMessage cMsg = new CommunicationThreadMessage();

            // Send new values to all devices
            cMsg.syncCmd = CommunicationThreadMessage.CMD_t.CMD_SETTINGS_CHANGED;
            msg.obj = cMsg;
            SynchronizeRegisterValues.m_Handler.sendMessage(msg);

        };

        // The field keeps a strong reference to the lambda, because SharedPreferences holds
        // registered listeners only weakly. The listener reacts to every key, so any changed
        // setting sends CMD_SETTINGS_CHANGED to the worker.
        mPrefs.registerOnSharedPreferenceChangeListener(splistener);


        // Get all existing Usb Serial Ports on device and save it in possibleSerialPorts
        // dummy simple empty serial port callback
        possibleSerialPorts = SerialPortBuilder.createSerialPortBuilder(new SerialPortCallback() {
            @Override
            public void onSerialPortsDetected(List<UsbSerialDevice> serialPorts) {
                // Nothing to do here
            }
        }).getPossibleSerialPorts(context);

        // A port is saved as the default only when exactly one is found. With zero or several
        // ports, usbPort stays as it was. This write comes after the listener is registered, so if
        // it changes the stored value it also sends CMD_SETTINGS_CHANGED.
        if (possibleSerialPorts.size() == 1)
        {
            Log.d(TAG, "Only one USB Port found, set it to default port name");
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putString("usbPort", possibleSerialPorts.get(0).getDeviceName());
            edit.apply();
        }
    }

    /**
     * Receive new messages from StartScreen Messagehandler
     * @param validRxCounter number of valid received answers
     * @param errorId communication error ID, -1 if there was no error
     * @param ui_cmd_read_result result of reading the device values
     */
    public void readDeviceDataFinished(int validRxCounter, int errorId, UIThreadMessage.UI_CMD_READ_DEVICE_VALUES_RESULT ui_cmd_read_result)
    {

        Log.d(TAG, "readDeviceDataFinished: Enter");
        // Check if USB Connection error was found:
        // If it was a usb connection error, the connect led has no sense other values
        // and a snackbar should be shown, which gives a retry option
        if (ui_cmd_read_result == UIThreadMessage.UI_CMD_READ_DEVICE_VALUES_RESULT.UI_CMD_READ_DEVICE_VALUES_CONNECT_ERROR)
        {
            Snackbar errSnack = Snackbar.make(findViewById(R.id.linearLayoutMain),
                    R.string.SnackbarNoConnectionLabel,
                    Snackbar.LENGTH_INDEFINITE);
            errSnack.setAction(R.string.SnackbarNoConnectionAction, v -> {
                Message msg = Message.obtain();
                CommunicationThreadMessage cMsg =
                        new CommunicationThreadMessage();
                cMsg.syncCmd = CommunicationThreadMessage.CMD_t.CMD_READ_ALL_DEVICES;
                msg.obj = cMsg;
                SynchronizeRegisterValues.m_Handler.sendMessage(msg);

            });

            errSnack.show();
            // Returning here skips the timer restart at the end of this method. After a connection
            // error, polling pauses until the Snackbar action sends a new read request.
            return;
        }

        //update of listview needs to be called from here
        deviceOverviewFragment.startAdapter.notifyDataSetChanged();
        //stop the progress dialog in list activity after the first run
        log.reachedListSize();
        //read the values again after one second delay
        Integer delay = 1000;
        //check first if some slaves were found

        if (validRxCounter > 0 && errorId == -1)
        {
            // rxCounter is static, so the count survives recreation of the activity. It counts
            // successful read rounds; after the third one the subtitle reads "RX:3".
            rxCounter++;
            bar.setSubtitle("RX:" + rxCounter);
            // The subtitle is copied into a spannable so the whole text, from 0 to its length, can
            // be colored white.
            Spannable text =  new SpannableString(bar.getSubtitle());
            text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            bar.setSubtitle(text);
        }
        else   //no new data, set label to red
        {
            // An error ID other than -1 turns the subtitle red. With no error and no valid
            // answers, the previous subtitle stays unchanged.
            if(errorId != -1)
            {
                bar.setSubtitle("Comm. error ID:" + errorId); //TODO: Better translation here with string resources
                Spannable text = new SpannableString(bar.getSubtitle());
                text.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                bar.setSubtitle(text);
            }
            else
            {
                Log.d(TAG, "readDeviceDataFinished: No Data");
            }


        }

        //start timer to read the values again after the delay, unless the chain was stopped
        // (onPause, onDestroy or opening another screen) while this read was under way; onResume
        // then starts a new one.
        if (valueTimerRunning)
            startSyncValueTimer(delay);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        //Stop the Values-Sync-Timer
        stopTimer();

        valueTimerRunning = false;

        //Stop the thread that fetches data
        SynchronizeRegisterValues.stopPoll = true;

        //tell the worker thread that the activity is killed now
        Message msg = Message.obtain();
        CommunicationThreadMessage cMsg = new CommunicationThreadMessage();
        cMsg.syncCmd = CommunicationThreadMessage.CMD_t.CMD_CLOSE;
        msg.obj = cMsg;
        SynchronizeRegisterValues.m_Handler.sendMessage(msg);

        // Unregistered so that no settings message reaches the worker after the close command.
        mPrefs.unregisterOnSharedPreferenceChangeListener(splistener);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");

        //Stop the Values-Sync-Timer
        stopTimer();

        valueTimerRunning = false;

        //Stop the thread that calls the data
        SynchronizeRegisterValues.stopPoll = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        //overwrite the Uihandler that can access the UI
        //TODO: Maybe overwriting the Uihandler not needed anymore, test this later when everything works
        //because only this view is reachable with it...
        SynchronizeRegisterValues.setUiHandler(m_Handler);

        SynchronizeRegisterValues.stopPoll = true;


        // The flag is cleared in onPause and before opening the address setup or device search.
        // Coming back therefore starts a new read chain, since no pending result would restart it.
        if (!valueTimerRunning)
        {
            //Fresh start the Values-Sync-Timer
            Integer delay = 1000;
            // The worker's UI handler was pointed at this activity just above, before this first
            // read request is sent, so the reply comes back here.
            startSyncValueTimer(delay);
            valueTimerRunning = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_startscreen, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.settings: //open the settings dialogue
                settingsOpen();
                return true;
            case R.id.about: //open the about
                aboutOpen();
                return true;
            case R.id.log: //open the log
                switchToStatusLog();
                return true;
            case R.id.menItemAddressSetup: //open the address setup
                addressSetupOpen();
                return true;
            case R.id.menItemDeviceSearch:
                deviceSearchOpen();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //open the settings fragment
    public void settingsOpen()
    {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutFragmentContainer,
                        new SettingsFragment())
                .addToBackStack(null)
                .commit();
    }

    //open the about dialogue
    public void aboutOpen()
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about_dialog);
        dialog.show();
    }

    // switch to status log
    public void switchToStatusLog()
    {
        Intent intent = new Intent(this, LogView.class);
        startActivity(intent);
    }

    //open the address settup activity (for in installtion address settup)
    public void addressSetupOpen()
    {
        Log.d(TAG, "addressSetupOpen!");
        //Stop the Values-Sync-Timer
        stopTimer();

        // Cleared together with the stopped timer so that onResume starts polling again when this
        // activity comes back.
        valueTimerRunning = false;


        Intent addressSetupActivity = new Intent(this, AddressSetupActivity.class);

        startActivity(addressSetupActivity);
    }

    private void deviceSearchOpen()
    {
        Log.d(TAG, "deviceSearchOpen!");
        //Stop the Values-Sync-Timer
        stopTimer();

        // Same reason as in addressSetupOpen: onResume must see the chain as stopped.
        valueTimerRunning = false;


        Intent deviceSearchActivity = new Intent(this, DeviceSearchActivity.class);

        startActivity(deviceSearchActivity);
    }

    /**
     * Schedules one read request after delay milliseconds, not a repeating one. Polling only
     * continues because readDeviceDataFinished calls this again after each result. The chain is:
     * timer, CMD_READ_ALL_DEVICES to the worker, worker reply, readDeviceDataFinished, then a new
     * timer.
     */
    public void startSyncValueTimer(int delay)
    {
        Log.d(TAG, "StartSyncValueTimer");

        // The previous one-shot timer has fired; cancelling it ends its thread.
        stopTimer();
        valueTimer = new Timer();  // At this line a new Thread will be created

        valueTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // This runs on the Timer's own thread, not the UI thread. It touches no views and
                // only hands the request to the worker's handler.
                Message msg = Message.obtain();
                CommunicationThreadMessage cMsg =
                        new CommunicationThreadMessage();
                cMsg.syncCmd = CommunicationThreadMessage.CMD_t.CMD_READ_ALL_DEVICES;
                msg.obj = cMsg;

                // If the worker has not set up its handler yet, the request is dropped and only a
                // log line is written.
                if(SynchronizeRegisterValues.m_Handler != null)
                {
                    SynchronizeRegisterValues.m_Handler.sendMessage(msg);
                }
                else
                {
                    Log.d(TAG, "m_Handler is null, can't send message");
                }

            }
        }, delay);
    }

    // Class to show messages to UI Thread from worker thread
    static class MyHandler extends Handler
    {

        /**
         * The reference is weak so that messages queued by the worker do not keep a finished
         * activity alive. The handler is created in onCreate on the main thread, so handleMessage
         * runs on the UI thread and may update views.
         */
        private final WeakReference<StartScreen> weakStartScreen;

        public MyHandler(StartScreen startScreen)
        {
            this.weakStartScreen = new WeakReference<>(startScreen);
        }

        @Override
        public void handleMessage(android.os.Message msg)
        {

            // Every message sent to this handler must carry a UIThreadMessage in obj; anything
            // else makes this cast throw ClassCastException.
            UIThreadMessage message = (UIThreadMessage) msg.obj;
            switch (message.uiCMD)
            {
                case UI_CMD_SEARCH_DEVICE_PROGRESS:
                    Log.w(TAG, "UI_CMD_SEARCH_DEVICE_PROGRESS: This message should go to other activity");
                    break;
                case UI_CMD_SEARCH_DEVICES_FINISHED:
                    Log.w(TAG, "UI_CMD_SEARCH_DEVICES_FINISHED: This message should go to other activity");
                    break;
                case UI_CMD_READ_DEVICE_VALUES_FINISHED:
                    Log.d(TAG, "UI_CMD_READ_DEVICE_VALUES_FINISHED:");
                    // The activity may already be collected when a late result arrives.
                    if (weakStartScreen.get() != null)
                        weakStartScreen.get().readDeviceDataFinished(message.validRxCounter, message.errorId, message.uiCmdReadDeviceValuesResult);
                    break;
                default:
                    //This should not happen!
                    break;
            }

        }
    }

    public static StatusLog getLog()
    {
        return log;
    }

    public static ArrayList<DeviceSpecification> getDeviceList()
    {
        return deviceSpecificationList;
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    //XML Parser
    ////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<DeviceSpecification> parseXML(XmlResourceParser parser) throws IOException, XmlPullParserException
    {
        ArrayList<DeviceSpecification> deviceList = new ArrayList<>();

        int eventType = parser.getEventType();

        // Find Tag Device, advance to next
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            deviceList.add(parseDeviceSpecification(parser));

            eventType = parser.next();

            String name = parser.getName();
            // The list ends when the closing devices tag is the event right after a device.
            if (eventType == XmlPullParser.END_TAG && name.equals("devices"))
            {
                break;
            }
        }

        return deviceList;
    }

    public DeviceSpecification parseDeviceSpecification(XmlResourceParser parser) throws IOException, XmlPullParserException
    {
        // Any of these tags missing from a device leaves its value at 0 and the name as an empty
        // string. The values are local, so nothing carries over from the previous device.
        int typeID = 0;
        int slaveIDRegisterLowByte = 0;
        int commandRegister = 0;
        int command = 0;
        int typeIDRegister = 0;

        int eventType = parser.getEventType();
        String deviceName = "";
        ArrayList<Attribute> attrList = new ArrayList<>();

        String name = parser.getName();
        while (true)
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                if (name.equalsIgnoreCase("device"))
                {
                    deviceName = parser.getAttributeValue(null, "name");
                }
                else if (name.equalsIgnoreCase("typeIDRegister"))
                {
                    // next() moves onto the text inside the tag. The text must be a decimal
                    // integer, otherwise Integer.parseInt throws NumberFormatException.
                    parser.next();
                    typeIDRegister = Integer.parseInt(parser.getText());
                }
                else if (name.equalsIgnoreCase("typeID"))
                {
                    parser.next();
                    typeID = Integer.parseInt(parser.getText());
                }
                else if (name.equalsIgnoreCase("slaveIDRegisterLOWBYTE"))
                {
                    parser.next();
                    slaveIDRegisterLowByte = Integer.parseInt(parser.getText());
                }
                else if (name.equalsIgnoreCase("commandRegister"))
                {
                    parser.next();
                    commandRegister = Integer.parseInt(parser.getText());
                }
                else if (name.equalsIgnoreCase("command"))
                {
                    parser.next();
                    command = Integer.parseInt(parser.getText());
                }
                else if (name.equalsIgnoreCase("attribut"))
                {
                    // parseAttribut consumes the whole attribut element, so its inner tags such as
                    // name or min are never seen by this loop.
                    attrList.add(parseAttribut(parser));
                }
            }
            else if (eventType == XmlPullParser.END_TAG && name != null && name.equals("device"))
            {
                return new DeviceSpecification(deviceName, typeID, typeIDRegister, slaveIDRegisterLowByte, commandRegister, command, attrList);
            }
            eventType = parser.next();
            name = parser.getName();
        }
    }

    public Attribute parseAttribut(XmlResourceParser parser) throws IOException, XmlPullParserException
    {
        //Attribut values not set per default!
        int ID = 0;
        String name = "";
        String nameDE = "";
        String unit = "";
        int minAttributID = 0;
        int maxAttributID = 0;
        float min = 0;
        float max = 0;
        float offset = 0;
        float faktor = 1;
        int decimalnumber = 0;
        String formel = "";
        String displayType = "";  // Attribute display type （画面表示タイプ)
        String frameType = "";
        boolean displayInOverview = false;  // Whether the parameter is displayed in the Overview (true or false) (一覧表画面に表示するか true, false)
        boolean expertOnly = false;  // true=only expert, false = normal
        String dataType = "";
        ArrayList<String> enumList = new ArrayList<>();
        int register1 = 0;
        int register2 = 0;
        int sendValue = 0;
        String access = "readonly";
        String helpText = ""; //Help text in english
        String helpTextDE = ""; //help text in german

        int eventType = parser.getEventType();
        String name_att = parser.getName();
        while (true)
        {
            // Tags not listed in the switch are ignored.
            if (eventType == XmlPullParser.START_TAG)
            {
                // get the current point
                switch (name_att)
                {
                    case "attribut":
                        // The ID attribute must be present and numeric, otherwise Integer.parseInt
                        // throws NumberFormatException.
                        ID = Integer.parseInt(parser.getAttributeValue(null, "ID"));
                        break;
                    case "name":
                        // For an empty element, next() lands on the end tag, where getText()
                        // returns null. That is why these cases check for null.
                        parser.next();
                        name = parser.getText();
                        if(name == null)
                        {
                            name = "";
                        }
                        break;
                    case "nameDE":
                        parser.next();
                        nameDE = parser.getText();
                        if(nameDE == null)
                        {
                            nameDE = "";
                        }
                        break;
                    case "unit":
                        parser.next();
                        unit = (parser.getText() == null) ? "" : parser.getText();
                        break;
                    case "minAttributID":
                        parser.next();
                        minAttributID = (parser.getText() == null) ? -1 : Integer.parseInt(parser.getText());
                        break;
                    case "maxAttributID":
                        parser.next();
                        maxAttributID = (parser.getText() == null) ? -1 : Integer.parseInt(parser.getText());
                        break;
                    case "min":
                        parser.next();
                        // Float.MIN_VALUE is the smallest positive float, about 1.4e-45, so an
                        // empty min gives a tiny positive value and not the lowest float.
                        min = (parser.getText() == null) ? Float.MIN_VALUE : Float.parseFloat(parser.getText());
                        break;
                    case "max":
                        parser.next();
                        max = (parser.getText() == null) ? Float.MAX_VALUE : Float.parseFloat(parser.getText());
                        break;
                    case "offset":
                        parser.next();
                        offset = (parser.getText() == null) ? 0 : Float.parseFloat(parser.getText());
                        break;
                    case "faktor":
                        parser.next();
                        // Both an absent and an empty faktor give 1.
                        faktor = (parser.getText() == null) ? 1 : Float.parseFloat(parser.getText());
                        break;
                    case "decimalnumber":
                        parser.next();
                        decimalnumber = (parser.getText() == null) ? 0 : Integer.parseInt(parser.getText());
                        break;
                    case "formel":
                        parser.next();
                        formel = (parser.getText() == null) ? "" : parser.getText();
                        break;
                    case "enumList":
                        // parseEnumList consumes everything up to the closing enumList tag.
                        enumList = parseEnumList(parser);
                        break;
                    case "displayType":
                        parser.next();
                        displayType = (parser.getText() == null) ? "" : parser.getText();
                        break;
                    case "frameType":
                        parser.next();
                        frameType = (parser.getText() == null) ? "" : parser.getText();
                        break;
                    case "displayInOverview":
                        parser.next();
                        // Only the exact lowercase text "true" sets the flag; "True" or "1" give
                        // false.
                        displayInOverview = "true".equals(parser.getText());
                        break;
                    case "expertOnly":
                        parser.next();
                        expertOnly = "true".equals(parser.getText());
                        break;
                    case "dataType":
                        parser.next();
                        dataType = (parser.getText() == null) ? "" : parser.getText();
                        break;
                    case "register1":
                        parser.next();
                        register1 = (parser.getText() == null) ? -1 : Integer.parseInt(parser.getText());
                        break;
                    case "register2":
                        parser.next();
                        register2 = (parser.getText() == null) ? -1 : Integer.parseInt(parser.getText());
                        break;
                    case "sendValue":
                        parser.next();
                        sendValue = (parser.getText() == null) ? -1 : Integer.parseInt(parser.getText());
                        break;
                    case "access":
                        parser.next();
                        access = parser.getText();
                        if( access == null)
                        {
                            access = "unknown";
                        }
                        break;
                    case "helpText":
                        parser.next();
                        helpText = parser.getText();
                        if( helpText == null )
                        {
                            helpText = "";
                        }
                        break;
                    case "helpTextDE":
                        parser.next();
                        helpTextDE = parser.getText();
                        if( helpTextDE == null )
                        {
                            helpTextDE = "";
                        }
                        break;
                }
            }
            else if (eventType == XmlPullParser.END_TAG && name_att != null && name_att.equals("attribut"))
            {
                // Return all values
                return new Attribute(ID, name, nameDE, register1, register2, unit, minAttributID, maxAttributID, min, max, offset, faktor, formel, decimalnumber, displayType, frameType, displayInOverview, expertOnly, dataType, enumList, sendValue, access, helpText,helpTextDE);
            }
            eventType = parser.next();
            name_att = parser.getName();
        }
    }

    public ArrayList<String> parseEnumList(XmlResourceParser parser) throws IOException, XmlPullParserException
    {
        ArrayList<String> enumList = new ArrayList<>();
        int eventType = parser.getEventType();
        String name = parser.getName();
        while (true)
        {

            if (eventType == XmlPullParser.START_TAG)
            {
                if (name.equals("enum"))
                {
                    parser.next();
                    String newString = parser.getText();
                    // Check for empty fields
                    if(newString != null)
                    {
                        enumList.add(newString);
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG && name != null && name.equals("enumList"))
            {
                return enumList;
            }
            eventType = parser.next();
            name = parser.getName();
        }
    }

    public void stopTimer()
    {
        Log.d(TAG, "stopTimer");
        // The null check and the reset to null make repeated calls harmless, for example onPause
        // followed by onDestroy.
        if (valueTimer != null)
        {
            valueTimer.cancel();
            // purge removes the cancelled tasks from the timer's queue.
            valueTimer.purge();
            valueTimer = null;
            Log.d(TAG, "stopTimer: timer deleted");
        }
    }
}
