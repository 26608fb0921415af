/*
 * Shows one bus device's attributes grouped into bordered frames and keeps them refreshed by a
 * one-shot timer that is re-armed after every read. onCreate, and later each read result, takes
 * the device at the intent's list position. getFrameStrings collects its distinct frame names,
 * buildFrameLayouts makes one titled vertical layout per name, and addAttributeToLayout puts a
 * widget for each attribute into its frame, hiding expert-only attributes unless expertMode is
 * set. onResume registers MyHandler with SynchronizeRegisterValues and schedules a
 * CMD_READ_ALL_DEVICES. Each UI_CMD_READ_DEVICE_VALUES_FINISHED reply reaches
 * readDeviceDataFinished, which rebuilds the page and schedules the next read while timerRunning
 * is true. onPause and onDestroy cancel the timer and set stopPoll, and onDestroy also sends
 * CMD_CLOSE.
 */
package ecs.greenviewm;

import adapter.Attribute;
import adapter.CommunicationThreadMessage;
import adapter.Device;
import adapter.SynchronizeRegisterValues;
import adapter.UIThreadMessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import stateView.ButtonsView;
import stateView.StateTextView;
import stateView.StateValueView;

import valueGraph.BuildGraphCenter;
import valueGraph.BuildGraphLeftRightWarning;
import valueGraph.BuildGraphLeftWarning;
import valueGraph.BuildGraphRightWarning;
import valueGraph.BuildGraphRightWarningExtreme;

public class DeviceView extends AppCompatActivity {

    /**
     * Also used by the static MyHandler, which has no activity reference of its own for logging.
     */
    static final String TAG = "DeviceView";

    /**
     * Registered with SynchronizeRegisterValues here and again on every resume, so read results
     * are posted back to this activity.
     */
    MyHandler m_Handler;
    Timer timer;
    /**
     * True from onResume until onPause or onDestroy; readDeviceDataFinished schedules the next
     * read only while it is set, which ends the read chain after the screen leaves the foreground.
     */
    boolean timerRunning = false;
    /**
     * Starts at zero for each activity instance and counts read cycles that returned at least one
     * valid reply and no error; it is shown as the Rx value in the subtitle.
     */
    private int rxCounter;
    /**
     * Read only in onCreate, so a changed setting takes effect when this screen is created again.
     */
    private boolean expertMode;     // toggle expert mode

    /**
     * Every frame and widget is built from this object, both in onCreate and on each rebuild.
     */
    private Device currentDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device);

        // read global settings
        final SharedPreferences sharedPreferences = getSharedPreferences(GlobalSettings.sharedPrefFile, Context.MODE_PRIVATE);
        // Defaults to false when the preference has never been saved.
        expertMode = sharedPreferences.getBoolean("expertMode",false);

        // get device object
        ArrayList<Device> actualDevicesOnBusList = SynchronizeRegisterValues.getActualDevicesOnBusList();
        // Without the extra the default -1 makes get throw IndexOutOfBoundsException, so the
        // starting intent must pass a valid position in the shared bus list.
        currentDevice = actualDevicesOnBusList.get(getIntent().getIntExtra("actualDevicesOnBusListPosition", -1));

        // set title
        ActionBar actionBar = getSupportActionBar();
        // No Rx count yet; readDeviceDataFinished appends it once the first read result arrives.
        actionBar.setSubtitle(currentDevice.getDeviceName() + " " + "Slave ID: " + currentDevice.getSlaveID());
        actionBar.setDisplayShowTitleEnabled(true);

        LinearLayout scrollLayout = findViewById(R.id.scrollViewDeviceLayout);

        // create frames (LinearLayouts)
        ArrayList<String> actualAttributeFrames = getFrameStrings();
        // Layout i belongs to frame name i; addAttributeToLayout relies on this index pairing
        // between the two lists.
        ArrayList<LinearLayout> deviceViewWidgetsFrameArrays = buildFrameLayouts(actualAttributeFrames);

        // create Attribute in Frame
        ArrayList<Attribute> attributeList = new ArrayList<>();
        for (Attribute attribute : currentDevice.getAttributeList()  ) {
            if (!expertMode) {
                // add only non-expert attributes to list
                if (!attribute.isExpertOnly())
                    attributeList.add(attribute);
            } else {
                // add all attributes to list
                attributeList.add(attribute);
            }
        }
        // Attributes whose frame name is empty or whose display type is unknown add nothing here.
        addAttributeToLayout(deviceViewWidgetsFrameArrays, actualAttributeFrames, attributeList);

        // show frames in this layout
        for (LinearLayout frameLayout : deviceViewWidgetsFrameArrays) {
            // do not add anything, if frame is empty
            if (frameLayout.getChildCount() != 1) {
                // Each frame starts with its title TextView, so a count of 1 means no widget was
                // added, for example when all its attributes are expert-only.
                scrollLayout.addView(frameLayout);
            }
        }

        // create handler after all frames and widgets are created
        m_Handler = new MyHandler(this);
        // onResume, which runs after onCreate, registers the same handler again and starts the
        // first read.
        SynchronizeRegisterValues.setUiHandler(m_Handler);

    }

    /**
     * Called after reading the device values from the bus; rebuilds the page
     * of the currently viewed device
     */
    public void readDeviceDataFinished(final int validRxCounter, int errorSlaveAdress, UIThreadMessage.UI_CMD_READ_DEVICE_VALUES_RESULT uiCmdReadDeviceValuesResult) {

        // Example: with validRxCounter 3 and errorSlaveAdress -1 the counter rises and is shown.
        // With an error on another slave ID the counter keeps its value but is still shown. With
        // an error on this device's slave ID the subtitle shows Error instead.
        ActionBar actionBar = getSupportActionBar();

        // show error if device is not connected
        if (uiCmdReadDeviceValuesResult == UIThreadMessage.UI_CMD_READ_DEVICE_VALUES_RESULT.UI_CMD_READ_DEVICE_VALUES_CONNECT_ERROR) {
            // On a connection error the page is not rebuilt and no new read is scheduled, so reads
            // stop until the user presses the action.
            Snackbar snackbar = Snackbar.make(
                    findViewById(R.id.deviceViewScrollView),
                    R.string.SnackbarNoConnectionLabel,
                    Snackbar.LENGTH_INDEFINITE
            );

            snackbar.setAction(R.string.SnackbarNoConnectionAction,
                    (View v) -> {
                        // Code in this block is run when SnackBar action button is pressed
                        Message msg = Message.obtain();

                        CommunicationThreadMessage data = new CommunicationThreadMessage();
                        data.syncCmd = CommunicationThreadMessage.CMD_t.CMD_READ_ALL_DEVICES;
                        msg.obj = data;
                        // The action sends one read directly. If it succeeds,
                        // readDeviceDataFinished schedules the following reads again, provided
                        // timerRunning is still true.
                        SynchronizeRegisterValues.m_Handler.sendMessage(msg);
                    }
            );

            snackbar.show();
            // Leaves the widgets from the last successful read on screen.
            return;
        }

        // count valid replies
        if ((validRxCounter > 0) && (errorSlaveAdress == -1))
            rxCounter++;

        // show the reply counter, or an error if reading the actual device failed
        if (errorSlaveAdress != currentDevice.getSlaveID())
            actionBar.setSubtitle(currentDevice.getDeviceName() + " " + "Slave ID: " + currentDevice.getSlaveID() + " Rx: " + rxCounter);
        else
            actionBar.setSubtitle(currentDevice.getDeviceName() + " " + "Slave ID: " + currentDevice.getSlaveID() + " Rx: " + "Error");

        // delete all Views
        LinearLayout scrollLayout = findViewById(R.id.scrollViewDeviceLayout);
        if (scrollLayout.getChildCount() > 0) {
            // The whole page is built anew for every result. Widgets are new objects each cycle,
            // so any state kept only inside a widget is lost on each read.
            scrollLayout.removeAllViews();
        }

        // create frames (LinearLayouts)
        ArrayList<String> actualAttributeFrames = getFrameStrings();
        // Same build steps as in onCreate; the two copies must stay alike or the first page and
        // the refreshed pages will differ.
        ArrayList<LinearLayout> deviceViewWidgetsFrameArrays = buildFrameLayouts(actualAttributeFrames);

        // create Attribute in Frame
        ArrayList<Attribute> attributeList = new ArrayList<>();
        for (Attribute attribute : currentDevice.getAttributeList()  ) {
            if (!expertMode) {
                // add only non-expert attributes to list
                if (!attribute.isExpertOnly())
                    attributeList.add(attribute);
            } else {
                // add all attributes to list
                attributeList.add(attribute);
            }
        }
        addAttributeToLayout(deviceViewWidgetsFrameArrays, actualAttributeFrames, attributeList);

        // show frames in this layout
        for (LinearLayout frameLayout : deviceViewWidgetsFrameArrays) {
            // do not add anything, if frame is empty
            if (frameLayout.getChildCount() != 1) {
                // Frames whose only child is the title are left out, as in onCreate.
                scrollLayout.addView(frameLayout);
            }
        }

        // Each finished read schedules exactly one more read 1000 ms later, so this screen never
        // has two reads of its own pending. A read that finishes after onPause or onDestroy
        // stopped the chain schedules none; onResume starts a new chain.
        if (timerRunning)
            startSyncValueTimer(1000);
    }

    /**
     * After the CMD_READ_ALL_DEVICES is complete start/restart a new timer
     * starting a new CMD_READ_ALL_DEVICES
     */
    public void startSyncValueTimer( final int delay ) {
        // Called with 1000 ms from onResume and after each completed read.
        Log.d(TAG,"StartSyncValueTimer");

        // Each call replaces the field with a fresh Timer; the one before has fired, and
        // cancelling it ends its thread.
        stopTimer();
        timer = new Timer();
        TimerTask readTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. The request is handed to the communication
                // handler as a message rather than run here.
                Message msg = Message.obtain();
                CommunicationThreadMessage data = new CommunicationThreadMessage();
                data.syncCmd = CommunicationThreadMessage.CMD_t.CMD_READ_ALL_DEVICES;
                msg.obj = data;
                SynchronizeRegisterValues.m_Handler.sendMessage(msg);
            }
        };
        // One-shot schedule with a delay in milliseconds, not a periodic one; the next read is
        // scheduled only when this one reports back.
        timer.schedule(readTask, delay);

    }

    /**
     * Returns frame names in the order they first appear among the device's attributes, which is
     * also the order the frames are shown in.
     */
    public ArrayList<String> getFrameStrings() {
        ArrayList<String> frames = new ArrayList<>();
        for (Attribute attribute : currentDevice.getAttributeList()) {

            // collect each distinct, non-empty frame name
            String actualFrameName = attribute.getFrameType();
            // Skips duplicates and the empty name, so attributes with an empty frame type get no
            // frame and are never shown. getFrameType must not return null, since equals is called
            // on it.
            if ((!frames.contains(actualFrameName)) && (!actualFrameName.equals(""))) {
                frames.add(actualFrameName);
            }
        }
        return frames;
    }

    /**
     * Builds one layout per name, in the same order, each holding only a title TextView for now.
     */
    public ArrayList<LinearLayout> buildFrameLayouts(ArrayList<String> frameStrings) {
        ArrayList<LinearLayout> newLayouts = new ArrayList<>();
        for (String frameString : frameStrings) {
            // create Linear Layout for a frame
            LinearLayout newLinearLayout = new LinearLayout(this);

            Resources r = this.getResources();
            float paddingTop;
            float paddingBottom;
            float paddingLeft;
            float paddingRight;

            // compute padding of the Linear Layout
            paddingLeft = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10,
                    r.getDisplayMetrics()
            );

            // Top padding is 0 so the title bar touches the top border. The other sides are 10 dp
            // converted to pixels by screen density, for example 20 px at density 2.0, rounded
            // below.
            paddingTop = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 0,
                    r.getDisplayMetrics()
            );

            paddingRight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10,
                    r.getDisplayMetrics()
            );

            paddingBottom = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10,
                    r.getDisplayMetrics()
            );

            // add padding
            newLinearLayout.setPadding(
                    Math.round(paddingLeft),
                    Math.round(paddingTop),
                    Math.round(paddingRight),
                    Math.round(paddingBottom)
            );

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // setMargins takes pixels, so this 20 px bottom gap is not scaled by density, unlike
            // the padding.
            linearLayoutParams.setMargins(0, 0, 0,20);

            newLinearLayout.setLayoutParams(linearLayoutParams);

            newLinearLayout.setOrientation(LinearLayout.VERTICAL);

            newLinearLayout.setBackgroundResource(R.drawable.border_layout);

            // create new frame description text View
            TextView newFrameTextView = new TextView(this);
            newFrameTextView.setText(frameString);
            // The plain setTextSize call takes scaled pixels, so the title follows the user's font
            // size setting.
            newFrameTextView.setTextSize(14);

            // creating desc text view params
            newFrameTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text, null));
            newFrameTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            newFrameTextView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.actionBar, null));

            LinearLayout.LayoutParams frameTextViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            frameTextViewParams.setMargins(0, 0, 0, 10);

            newFrameTextView.setLayoutParams(frameTextViewParams);

            // add the TextView to the LinearLayout
            newLinearLayout.addView(newFrameTextView);
            newLayouts.add(newLinearLayout);
        }
        return newLayouts;
    }

    /**
     * Attributes are added in list order. The frame names are distinct, so each attribute matches
     * at most one frame; one whose frame is not in frameArray is dropped.
     */
    public void addAttributeToLayout(ArrayList<LinearLayout> frames, ArrayList<String> frameArray, ArrayList<Attribute> attributes) {
        for (Attribute attributeObject: attributes) {
            // read description for correct frame
            String attributeFrame = attributeObject.getFrameType();

            // check for frames
            for (int i = 0; i < frameArray.size(); i++) {
                if (attributeFrame.equals(frameArray.get(i))) {
                    // add the Attributes to this LinearLayout frame
                    LinearLayout actualFrame = frames.get(i);

                    // add line between elements
                    if (actualFrame.getChildCount() > 1) {
                        ImageView lineView = new ImageView(this);
                        // The divider is 2 px high, with 10 px margins on each side, both raw
                        // pixels.
                        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
                        lineParams.setMargins(10 , 10 , 10 , 10);
                        lineView.setLayoutParams(lineParams);

                        lineView.setBackgroundColor(getResources().getColor(R.color.colorDivider, null));
                        actualFrame.addView(lineView);
                    }

                    // Display types not listed here add no widget. The graph builders are not
                    // views themselves; their getGraph result is what is added.
                    switch (attributeObject.getDisplayType()) {
                        case "Button" -> actualFrame.addView(new ButtonsView(this, attributeObject, currentDevice));
                        case "StateTextView" -> actualFrame.addView(new StateTextView(this, attributeObject));
                        case "BuildGraphCenter" -> actualFrame.addView(new BuildGraphCenter(this, attributeObject, currentDevice).getGraph());
                        case "BuildGraphLeftWarning" -> actualFrame.addView(new BuildGraphLeftWarning(this, attributeObject, currentDevice).getGraph());
                        case "BuildGraphRightWarning" -> actualFrame.addView(new BuildGraphRightWarning(this, attributeObject, currentDevice).getGraph());
                        case "BuildGraphRightWarningExtreme" -> actualFrame.addView(new BuildGraphRightWarningExtreme(this, attributeObject, currentDevice).getGraph());
                        case "BuildGraphLeftRightWarning" -> actualFrame.addView(new BuildGraphLeftRightWarning(this, attributeObject, currentDevice).getGraph());
                        case "StateValueView" -> actualFrame.addView(new StateValueView(this, attributeObject, currentDevice));
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG,"onDestroy");

        // stop requesting button values from device
        stopTimer();
        // Cleared so that a read already in flight does not schedule another one when its result
        // arrives.
        timerRunning = false;

        // stopPoll is shared state in SynchronizeRegisterValues and is set in onPause and onResume
        // as well.
        SynchronizeRegisterValues.stopPoll = true;

        // close serial port
        Message msg = Message.obtain();
        CommunicationThreadMessage data = new CommunicationThreadMessage();
        data.syncCmd = CommunicationThreadMessage.CMD_t.CMD_CLOSE;
        msg.obj = data;
        // Asks the communication handler to close the connection; this is sent from onDestroy
        // only, not from onPause.
        SynchronizeRegisterValues.m_Handler.sendMessage(msg);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");

        // stop requesting button values from device
        stopTimer();
        // A result that arrives after this point is still shown, but it schedules no further read.
        timerRunning = false;

        SynchronizeRegisterValues.stopPoll = true;

    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG,"onResume");

        // Registers this activity's handler again so that read results come here after resuming.
        SynchronizeRegisterValues.setUiHandler(m_Handler);

        SynchronizeRegisterValues.stopPoll = true;

        // The guard keeps a second read chain from starting when onResume runs while one is
        // already running.
        if (!timerRunning) {
            startSyncValueTimer(1000);
            timerRunning = true;
        }
    }

    public void stopTimer(){
        Log.d(TAG,"stopTimer");
        // timer is null until the first schedule. Cancelling a timer whose task already ran is
        // harmless, so this can be called at any point.
        if(timer != null){
            timer.cancel();
            timer.purge();
            Log.d(TAG,"stopTimer: timer deleted");
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep a destroyed activity alive.
     * Created on the main thread in onCreate, it handles messages on that thread, which lets
     * readDeviceDataFinished change views.
     */
    static class MyHandler extends Handler {
        private final WeakReference<DeviceView> weakDeviceView;
        public MyHandler(DeviceView deviceView) {
            weakDeviceView = new WeakReference<>(deviceView);
        }

        @Override
        public void handleMessage(Message msg) {
            UIThreadMessage data;
            // Every message sent to this handler must carry a UIThreadMessage; any other object
            // throws ClassCastException here.
            data = (UIThreadMessage) msg.obj;

            switch (data.uiCMD) {
                // Search messages belong to the search screen and are only logged here.
                case UI_CMD_SEARCH_DEVICE_PROGRESS:
                    Log.w(TAG,"UI_CMD_SEARCH_DEVICE_PROGRESS: This message should go to other activity");
                    break;
                case UI_CMD_SEARCH_DEVICES_FINISHED:
                    Log.w(TAG,"UI_CMD_SEARCH_DEVICES_FINISHED: This message should go to other activity");
                    break;
                case UI_CMD_READ_DEVICE_VALUES_FINISHED:
                    Log.d(TAG,"UI_CMD_READ_DEVICE_VALUES_FINISHED:");

                    int validRxCounter = data.validRxCounter;
                    int errorSlaveAdress = data.errorId;
                    UIThreadMessage.UI_CMD_READ_DEVICE_VALUES_RESULT uiCmdReadDeviceValuesResult = data.uiCmdReadDeviceValuesResult;

                    // The activity may already be collected when a late result arrives.
                    if (weakDeviceView.get() != null)
                        weakDeviceView.get().readDeviceDataFinished(validRxCounter, errorSlaveAdress, uiCmdReadDeviceValuesResult);
                    // Any other command value is ignored.
                    break;
            }
        }
    }
}
