package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ecs.greenviewm.GlobalSettings;
import ecs.greenviewm.R;

import java.util.ArrayList;

import protocols.Modbus_RTU;
import protocols.StatusLog;
import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;

/**
 * Thread class that handles the communication between app and modbus slave devices.
 */

public class SynchronizeRegisterValues extends Thread {

    private final Context m_Context;
    /**
     * All these fields are static, so every constructor call overwrites them, and every instance
     * and static accessor sees the values of the most recent instance.
     */
    private static Handler m_uiHandler;  //handler from the ui thread
    /**
     * Stays null until run() has prepared the looper and created the handler, so senders must not
     * post before the thread has reached that point.
     */
    public static Handler m_Handler;  //handler from this thread to get the incoming massages from ui thread
    private static final String TAG = "COMMUNICATION_THREAD";

    /**
     * Modbus unicast slave addresses run from 1 to 247, so both search loops probe every address
     * from 1 up to and including this value.
     */
    static final int MAX_DEVICES_ON_BUS = 247;

    private static ArrayList<DeviceSpecification> m_deviceList;
    private static ArrayList<Device> m_ActualDevicesOnBusList;
    private static SharedPreferences m_mPrefs;
    /**
     * Number of registers requested per read. Example: if the highest attribute register is 300,
     * then 301 registers are needed: 2 full requests (0-123, 124-247) and a rest request of 53
     * (248-300).
     */
    private static final int m_maxQuantityOfRegister = 124;

    /**
     * Public so other threads can set them to cancel a running poll or search; the command
     * handlers reset them when they start.
     */
    public static volatile boolean stopPoll;
    public static volatile boolean stopSearch = false;

    private Modbus_RTU modbus;

    private static StatusLog m_log;


    /**********************************************************************************
     * Constructor
     *********************************************************************************/
    public SynchronizeRegisterValues(Handler uiHandler, Context context, StatusLog log, ArrayList<DeviceSpecification> deviceList, SharedPreferences prefs) {
        m_uiHandler = uiHandler;
        m_log = log;
        m_deviceList = deviceList;
        m_mPrefs = prefs;
        m_Context = context;
        //create the local live list
        m_ActualDevicesOnBusList = new ArrayList<Device>();

        boolean configurationOK;
        configurationOK = m_mPrefs.getBoolean("configurationOK", false);
        int numberOfDevices = 0;

        // Rebuild the live list from the stored configuration
        if (configurationOK) {
            // Stored layout: each device uses two consecutive integer keys, the slave ID at an
            // even key and the type ID at the next odd key. For example, deviceCount 2 reads keys
            // "0","1" and "2","3".
            numberOfDevices = m_mPrefs.getInt("deviceCount", 0);
            int slaveIDIndex = 0;
            int typeIDIndex = 0;

            for (int i = 0; i < numberOfDevices; i++) {
                typeIDIndex = slaveIDIndex + 1;
                // A missing key yields -1, so a missing pair matches only a specification whose
                // type ID is -1.
                int id = m_mPrefs.getInt(Integer.toString(slaveIDIndex), -1);
                int typeID = m_mPrefs.getInt(Integer.toString(typeIDIndex), -1);

                // For every known device specification
                for (DeviceSpecification device : deviceList) {
                    // No break after a match, so if several specifications share a type ID, the
                    // same slave ID gets one live-list entry per matching specification.
                    if (typeID == device.getTypeID()) { // check the typeid
                        DeviceSpecification newDevice = new DeviceSpecification(device);
                        Device deviceOnBus = new Device(newDevice, id);
                        m_ActualDevicesOnBusList.add(deviceOnBus);
                    }
                }
                // Step over the pair just read to reach the next device's slave ID key.
                slaveIDIndex = slaveIDIndex + 2;
            }
        }
    }

    /**********************************************************************************
     * Thread Methods
     *********************************************************************************/

    @Override
    public void run() {
        // Must run before the Handler is created, because the no-argument Handler binds to the
        // looper of the thread that creates it.
        Looper.prepare();
        modbus = new Modbus_RTU(m_Context, m_log);  //create the local communication object
        // All commands run one at a time on this thread in arrival order, so a long search or a 4
        // s write delays every later command.
        m_Handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // process incoming messages here
                // msg.obj must be a CommunicationThreadMessage; any other object throws
                // ClassCastException and a null obj throws NullPointerException. An unlisted
                // syncCmd is ignored.
                CommunicationThreadMessage command = (CommunicationThreadMessage) msg.obj;
                switch (command.syncCmd) {
                    case CMD_READ_ALL_DEVICES:
                        readAllDevices();
                        break;
                    case CMD_WRITE_TO_REGISTER:
                        writeToRegister(command.slaveAddress, command.registerToWrite, command.registerValue);
                        break;
                    case CMD_CLOSE:
                        closeCommunication();
                        break;
                    case CMD_SEARCH_FOR_DEVICES:
                        searchForDevices(command.deviceCount);
                        break;
                    case CMD_SETTINGS_CHANGED:
                        changeSettings();
                        break;
                    case CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADRESS:
                        searchDeviceAndChangeSlaveAddress(command.typeIDRegister, command.slaveIDRegister, command.commandRegister, command.savecommand, command.typeID, command.slaveAddressNew);
                        break;
                }
            }
        };
        // Blocks and dispatches messages until the looper is quit; nothing after this runs while
        // the thread is serving commands.
        Looper.loop();
    }

    /*
     Reconnects with the new settings if any of them changed
    */
    private void changeSettings() {
        String ip, usbPort;
        String protocol, port;
        int timeoutConnect, timeoutResponse;

        SharedPreferences globalPrefs = m_Context.getSharedPreferences(GlobalSettings.sharedPrefFile, Context.MODE_PRIVATE);
        ip = globalPrefs.getString("ip", m_Context.getResources().getString(R.string.defaultIP));
        port = globalPrefs.getString("port", m_Context.getResources().getString(R.string.defaultPort));
        usbPort = globalPrefs.getString("usbPort", "");
        // Timeouts are stored as strings; a non-numeric value throws NumberFormatException out of
        // the message handler.
        timeoutConnect = Integer.parseInt(globalPrefs.getString("timeoutConnect", m_Context.getResources().getString(R.string.defaultTimeoutConnect)));
        timeoutResponse = Integer.parseInt(globalPrefs.getString("timeoutResponse", m_Context.getResources().getString(R.string.defaultTimeoutResponse)));
        protocol = globalPrefs.getString("protocol", modbus.PROTOCOL_MODBUS_RTU_VIA_TCP);

        // Reconnects only when a stored value differs from the one held by the current modbus
        // object; otherwise the existing connection is kept as is.
        if (!protocol.equals(modbus.protocol)
                || !ip.equals(modbus.ipAdressString)
                || !port.equals(modbus.portString)
                || !usbPort.equals(modbus.usbPortString)
                || (timeoutConnect != modbus.timeoutConnect)
                || (timeoutResponse != modbus.timeoutResponse)) {
            modbus.disconnect();
            modbus = new Modbus_RTU(m_Context, m_log);
            modbus.connect();
        }
    }

    /*
     This method reads all registers of all devices from the bus.
     Then they will be parsed into every device attribute
     */
    private void readAllDevices() {
        Log.d(TAG, "readAllDevices!");
        // First we have to set the stopPoll false!!
        stopPoll = false;
        // Open the connection to the device
        try {
            // Exceptions from connect are only printed; isConnected() below decides whether the
            // poll goes on.
            modbus.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Check if the connection is successful
        if (!modbus.isConnected()) {
            // Send a message with error to the ui thread
            android.os.Message m = android.os.Message.obtain();
            UIThreadMessage message = new UIThreadMessage();
            message.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_READ_DEVICE_VALUES_FINISHED;
            // 0 is not a valid slave address, so it cannot be confused with a slave ID reported in
            // errorId.
            message.errorId = 0;
            message.validRxCounter = 0;
            message.uiCmdReadDeviceValuesResult = UIThreadMessage.UI_CMD_READ_DEVICE_VALUES_RESULT.UI_CMD_READ_DEVICE_VALUES_CONNECT_ERROR;
            m.obj = message;
            m_uiHandler.sendMessage(m);
            // send info to log
            Log.d(TAG, "ReadAllDevicesFinished, Connect Error!");
            return;
        }

        // Initialize some vars
        int errorId = -1;
        // errorId holds the ID of the last slave whose read failed, or -1 if none has failed. It
        // keeps its value for the rest of the pass, so a device's attributes are parsed unless
        // its own ID is the failed one. validRxCounter counts successful requests, not devices.
        int validRxCounter = 0;
        boolean emptyArea;

        for (Device deviceOnBus : m_ActualDevicesOnBusList) {
            // Check if we have to stop this
            if (stopPoll) {
                // Returning here sends no FINISHED message to the UI.
                Log.d(TAG, "ReadAllDevices: stopPoll is true -->exit!!");
                return;
            }

            // List to save the received registers for every device
            ArrayList<Integer> registers = new ArrayList<>();

            // Get id
            int id = deviceOnBus.getSlaveID();

            // To calculate if we have to read the fragments of max registerRead per request
            int maxRegisterRead = 0;

            // Determine the highest attribute register address of this device
            for (Attribute attribute : deviceOnBus.getAttributeList()) {
                // Get the registers from
                int registerAttribute = attribute.getRegister1();
                int registerAttribute2 = attribute.getRegister2();
                // Keep the highest register
                if (registerAttribute > maxRegisterRead) {
                    maxRegisterRead = registerAttribute;
                }
                // same for the second register if we have two
                if (registerAttribute2 > maxRegisterRead) {
                    maxRegisterRead = registerAttribute2;
                }
            }
            // increase to take the idx into account
            maxRegisterRead++;

            // Now we can calculate the number of fragments per device
            int rest = maxRegisterRead % m_maxQuantityOfRegister;
            // maxRegisterRead is a count, one above the highest index. With 124 it gives 1
            // fragment and a rest of 0; with 125 it gives 1 fragment and a rest of 1.
            int fragments = maxRegisterRead / m_maxQuantityOfRegister;
            // For the register address
            int startRegister = 0;
            // For every Fragment we read the data
            for (int i = 0; i < fragments; i++) {
                // Check if we have to stop this
                if (stopPoll) {
                    Log.d(TAG, "ReadAllDevices: stopPoll is true -->exit!!");
                    return;
                }
                emptyArea = true;
                // We check if there registered attributes within this area
                for (Attribute attribute : deviceOnBus.getAttributeList()) {
                    int registerAttribute = attribute.getRegister1();
                    int registerAttribute2 = attribute.getRegister2();

                    // The upper bound includes startRegister + 124, which is the first register of
                    // the next window.
                    if (registerAttribute >= startRegister && registerAttribute <= (startRegister + m_maxQuantityOfRegister)) {
                        emptyArea = false;
                    }
                    if (registerAttribute2 >= startRegister && registerAttribute2 <= (startRegister + m_maxQuantityOfRegister)) {
                        emptyArea = false;
                    }
                }
                // A window holding no attribute register is not requested from the bus. It is
                // padded with 124 zeros so that the list index keeps matching the register address
                // for the windows that follow.
                if (emptyArea) { // if area is empty
                    // Fill the array with zeros and forward to the next address
                    for (int j = 0; j < m_maxQuantityOfRegister; j++) {
                        registers.add(0);
                    }
                    startRegister = startRegister + m_maxQuantityOfRegister;
                } else { // area not empty, read all data
                    try {
                        // On failure nothing is appended, so later indexes shift; errorId is set
                        // and parsing is skipped for this device.
                        ArrayList<Integer> regFragment = modbus.readAllRegisters(id, startRegister, m_maxQuantityOfRegister);
                        Log.d(TAG, "ReadAllRegisters: slaveID: " + id + " startAddress: " + startRegister + " m_maxQuantityOfRegister: " + m_maxQuantityOfRegister);
                        // append it to the list of registers
                        registers.addAll(regFragment);
                        validRxCounter++;
                    } catch (ModbusException e) {
                        m_log.addLogString("Transaction failed");
                        m_log.addLogString(e.getMessage());
                        errorId = id;
                        e.printStackTrace();
                    }
                    startRegister = startRegister + m_maxQuantityOfRegister;
                }
            }
            // And we have to read the rest of the register which are not a complete fragment
            // Do we have a rest?
            if (rest != 0) {
                try {
                    // The rest request reads only up to the highest attribute register, starting
                    // where the last full fragment ended.
                    ArrayList<Integer> regRest = modbus.readAllRegisters(id, startRegister, rest);
                    Log.d(TAG, "readAllRegisters: slaveID: " + id + " startAddress: " + startRegister + " countRestRequest: " + rest);
                    // append it to the list of registers
                    registers.addAll(regRest);
                    validRxCounter++;
                } catch (ModbusException e) {
                    m_log.addLogString("Transaction failed");
                    m_log.addLogString(e.getMessage());
                    e.printStackTrace();
                    errorId = id;
                    // Stop polling if writing to the bus failed
                    if (e.getMessage() == "I/O exception - failed to write.") {
                        // This break leaves the loop over all devices; the FINISHED message below
                        // is still sent.
                        break;
                    }
                }

            }
            // Now we have the registers from this device, lets distribute it to the attributes
            if (errorId != id) {
                // No error occured for this device
                deviceOnBus.parseRegisterValuesToAttributes(registers);
            }
            // Wait some time until we continue with the next device
            try {
                // 100 ms pause between devices on the bus.
                sleep(100); // 100ms
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Send a message to the ui thread
        android.os.Message m = android.os.Message.obtain();
        UIThreadMessage message = new UIThreadMessage();
        message.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_READ_DEVICE_VALUES_FINISHED;
        message.errorId = errorId;
        message.validRxCounter = validRxCounter;
        message.uiCmdReadDeviceValuesResult = UIThreadMessage.UI_CMD_READ_DEVICE_VALUES_RESULT.UI_CMD_READ_DEVICE_VALUES_NO_ERROR;
        m.obj = message;
        m_uiHandler.sendMessage(m);
        // Log
        Log.d(TAG, "ReadAllDevicesFinished!");
    }

    /*
     This method disconnects from the bus
    */
    private void closeCommunication() {
        // This runs on the polling thread itself, so a close queued behind a read is handled only
        // after that read has returned. Stopping a running poll needs stopPoll set directly from
        // another thread.
        stopPoll = true;
        Log.d(TAG, "closeCommunication!");
        modbus.disconnect();
    }

    /*
    This method solves:
    -Check for valid devices on the bus
    -Identify every device found by reading the TypeID
    -Populate the deviceOnBus List with the found devices
    */
    private void searchForDevices(int deviceCount) {
        // Set the result variable successfully in the beginning
        boolean deviceFound = true;
        // Reset so that a cancel from an earlier search does not end this one at once.
        stopSearch = false; //reset the stop search flag here
        Log.d(TAG, "searchForDevices started!");
        // Set the result class
        UIThreadMessage.UI_INFO_SEARCH_DEVICES_RESULT searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICES_RESULT.UI_INFO_SEARCH_DEVICES_NO_ERROR;

        // Clear the live list
        m_ActualDevicesOnBusList.clear();

        // Try to read the data from the device with slave id's, we start with 1 and end with MAX_DEVICES_ON_BUS (247)
        ArrayList<Integer> foundDevicesInProgress = new ArrayList<>(); //save the found slave-ids

        // Progress is sent for each address before probing, including the address at which the
        // loop breaks.
        for (int slaveAddress = 1; slaveAddress <= MAX_DEVICES_ON_BUS; slaveAddress++) {
            // Update the progress on the search process
            android.os.Message m = android.os.Message.obtain();
            UIThreadMessage message = new UIThreadMessage();
            message.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICE_PROGRESS;
            message.progress = slaveAddress;
            message.progressMax = MAX_DEVICES_ON_BUS;
            m.obj = message;
            m_uiHandler.sendMessage(m);

            // With deviceCount 0 the loop ends at address 1 without probing. The code below then
            // stores deviceCount 0, identifies nothing and reports success with an empty live
            // list.
            if (deviceCount == 0) {
                Log.d(TAG, "break: Device count == 0");
                break; //break the for loop
            } else {
                // Check if we do find a device
                int result = modbus.findDevices(slaveAddress);
                // if 1,2,3..
                if (result > 0) {
                    // Add the slave id to a temp list of found devices
                    foundDevicesInProgress.add(slaveAddress);
                    // Any positive return from findDevices counts as a device at this address.
                    m_log.addLogString("Found devices " + foundDevicesInProgress.size() + "/" + deviceCount);
                    // Send a message to the ui
                    android.os.Message mLog = android.os.Message.obtain();
                    UIThreadMessage messageSearchResult = new UIThreadMessage();
                    messageSearchResult.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_MESSAGE;
                    messageSearchResult.message = m_Context.getString(R.string.DeviceSearchLogMessageDeviceFound, slaveAddress);
                    mLog.obj = messageSearchResult;
                    m_uiHandler.sendMessage(mLog);
                }

                // if -1
                else if (result == modbus.ERROR_CONNECTING) {
                    // Set the search process result
                    searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICES_RESULT.UI_INFO_SEARCH_DEVICES_CONNECT_ERROR;
                    //send result to the ui
                    android.os.Message m1 = android.os.Message.obtain();
                    UIThreadMessage messageSearchResult = new UIThreadMessage();
                    messageSearchResult.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICES_FINISHED;
                    messageSearchResult.uiInfoSearchDevicesResult = searchDeviceResult;
                    m1.obj = messageSearchResult;
                    m_uiHandler.sendMessage(m1);
                    return;
                }

                // if -3 or -2
                else if (result == modbus.ERROR_READING_RESPONSE || result == modbus.ERROR_SENDING_REQUEST) {
                    // send a message to the ui that there is no device at this address
                    android.os.Message mLog = android.os.Message.obtain();
                    UIThreadMessage messageSearchResult = new UIThreadMessage();
                    messageSearchResult.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_MESSAGE;
                    messageSearchResult.message = m_Context.getString(R.string.DeviceSearchLogMessageDeviceNotFound, slaveAddress);
                    mLog.obj = messageSearchResult;
                    m_uiHandler.sendMessage(mLog);
                }

                // A result of 0, or one below -3, falls through every branch: the address is
                // neither counted nor reported. Cancel is checked only after a probe, and only if
                // the target count is not yet reached.
                if (foundDevicesInProgress.size() == deviceCount) {
                    Log.d(TAG, "foundDevicesInProgress.size() == deviceCount");
                    break; //break the for loop
                } else if (stopSearch) {
                    // Send a message to the ui thread
                    searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICES_RESULT.UI_INFO_SEARCH_DEVICES_CANCELED;
                    android.os.Message mFinished = android.os.Message.obtain();
                    UIThreadMessage messageSearchFinished = new UIThreadMessage();
                    messageSearchFinished.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICES_FINISHED;
                    messageSearchFinished.uiInfoSearchDevicesResult = searchDeviceResult;
                    mFinished.obj = messageSearchFinished;
                    m_uiHandler.sendMessage(mFinished);
                    return;
                }
                try {
                    // 100 ms between probes of successive addresses.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // If we have not found the right amount of devices!!
        if (foundDevicesInProgress.size() < deviceCount) {
            // NOTE NO CONNECTION ERROR WAS DETECTED!
            // Send a message to the ui thread
            searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICES_RESULT.UI_INFO_SEARCH_DEVICES_NOT_ALL_DEVICES_FOUND;
            // On this path the live list stays cleared and no preferences are written.
            android.os.Message mFinished = android.os.Message.obtain();
            UIThreadMessage messageSearchFinished = new UIThreadMessage();
            messageSearchFinished.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICES_FINISHED;
            messageSearchFinished.uiInfoSearchDevicesResult = searchDeviceResult;
            mFinished.obj = messageSearchFinished;
            m_uiHandler.sendMessage(mFinished);
            return;
        }
        /*######################################
        * NOTE DEVICES WERE SUCCESSFULLY FOUND!*
        * #######################################
        * Now we have to check all these devices for their type id, every identified
        * device gets its slaveID and typeID written to the preference list
        */
        // Create an editor instance for the preferences
        SharedPreferences.Editor edit = m_mPrefs.edit();

        //try to identify all found devices
        int slaveIDIndex = 0;
        int typeIDIndex = 0;
        // Set the device count within the shared preferences
        edit.putInt("deviceCount", deviceCount);
        // deviceCount is the requested count and is stored before identification. Only identified
        // devices write a pair, so fewer pairs than deviceCount may be stored.
        edit.apply();
        // Identify every found device by its type id
        for (int slaveAddress : foundDevicesInProgress) {
            boolean foundMatchingDevice = false;
            // The key pair for the next identified device; unidentified devices do not consume a
            // pair.
            typeIDIndex = slaveIDIndex + 1;
            for (int j = 0; j < m_deviceList.size(); j++) {
                // Each specification is tried in list order, reading the register where that
                // specification keeps its type ID.
                int typeID = modbus.readTypeID(slaveAddress, m_deviceList.get(j).getTypeIDRegister());
                if (typeID == m_deviceList.get(j).getTypeID()) { //is it the right typeID
                    foundMatchingDevice = true;
                    // send a message to the ui that the device is identified
                    android.os.Message mLog = android.os.Message.obtain();
                    UIThreadMessage messageSearchResult = new UIThreadMessage();
                    messageSearchResult.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_MESSAGE;
                    messageSearchResult.message = m_Context.getString(R.string.DeviceSearchLogMessageDeviceIdentified, slaveAddress, m_deviceList.get(j).getDeviceName());
                    mLog.obj = messageSearchResult;
                    m_uiHandler.sendMessage(mLog);

                    // we get the slaveID and typeID from this device and store them at the preference list
                    SharedPreferences.Editor editMapping = m_mPrefs.edit();
                    // Save the slave id
                    editMapping.putInt(Integer.toString(slaveIDIndex), slaveAddress);
                    // Save the type id
                    editMapping.putInt(Integer.toString(typeIDIndex), typeID);
                    // Save the shared preferences mapping
                    editMapping.commit();
                    // Advance to the next free pair only after a successful match.
                    slaveIDIndex = slaveIDIndex + 2;
                    // Create a new device based on the specification
                    DeviceSpecification newDevice = new DeviceSpecification(m_deviceList.get(j));
                    // And add the attribute values to the real device
                    Device deviceOnBus = new Device(newDevice, slaveAddress);
                    // Add the device to the LIVE LIST with information from device
                    m_ActualDevicesOnBusList.add(deviceOnBus);
                    m_log.addLogString("At SlaveID " + slaveAddress + " a " + m_deviceList.get(j).getDeviceName() + " was found");
                    // The first matching specification wins; later ones are not tried for this
                    // slave.
                    break;
                }
                // Wait before trying the next device type
                try {
                    // Reached only after a non-matching type, giving 100 ms between identification
                    // attempts.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //did we found a matching device?
            if (!foundMatchingDevice) {
                // A single unidentified device turns the final result into DEVICE_NOT_IDENTIFIED,
                // while the others are still stored and listed.
                deviceFound = false;
                // send a message to the ui that the device was not identified
                android.os.Message mLog = android.os.Message.obtain();
                UIThreadMessage messageSearchResult = new UIThreadMessage();
                messageSearchResult.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_MESSAGE;
                messageSearchResult.message = m_Context.getString(R.string.DeviceSearchLogMessageDeviceNotIdentified, slaveAddress);
                mLog.obj = messageSearchResult;
                m_uiHandler.sendMessage(mLog);
            }
        }
        //send a message to the ui device search finished
        android.os.Message mLog = android.os.Message.obtain();
        UIThreadMessage messageSearchResult = new UIThreadMessage();
        messageSearchResult.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_MESSAGE;
        // This log text is sent whenever all devices were found, even if some could not be
        // identified.
        messageSearchResult.message = m_Context.getString(R.string.DeviceSearchLogMessageSuccessfullyFinished);
        mLog.obj = messageSearchResult;
        m_uiHandler.sendMessage(mLog);

        //send a message to the ui that the device search has finished
        if (deviceFound) {
            searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICES_RESULT.UI_INFO_SEARCH_DEVICES_NO_ERROR;
        } else {
            searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICES_RESULT.UI_INFO_SEARCH_DEVICES_DEVICE_NOT_IDENTIFIED;
        }
        //send result to the ui
        android.os.Message mFinished = android.os.Message.obtain();
        UIThreadMessage messageSearchFinished = new UIThreadMessage();
        messageSearchFinished.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICES_FINISHED;
        messageSearchFinished.uiInfoSearchDevicesResult = searchDeviceResult;
        mFinished.obj = messageSearchFinished;
        m_uiHandler.sendMessage(mFinished);
    }

    /*
     This method writes a register value on slave address
    */
    private void writeToRegister(int address, int register, int value) {
        m_log.addLogString("Write To Register!");
        Log.d(TAG, "writeToRegister: Register: " + register + " Register Value: " + value + " slave id: " + address);
        // Write command to register of the device
        try {
            // Argument order here is slave address, value, then register.
            modbus.writeCommand(address, value, register);
        } catch (ModbusIOException e) {
            e.printStackTrace();
            m_log.addLogString(e.getMessage());
        }
        Log.d(TAG, "writeToRegister: Command send!");
        // Wait until the command has been processed
        try {
            // Blocks this thread for 4 s after each write, holding back every queued command.
            sleep(4000); //4sek
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
     This method searches a device with the given typeID.
     If the typeID was found we write the new address to the right registers
    */
    private void searchDeviceAndChangeSlaveAddress(int typeIDRegister, int slaveIDRegister, int commandRegister, int savecommand, int typeID, int newSlaveAddress) {
        Log.d(TAG, "searchDeviceAndChangeSlaveAddress: Start");
        stopSearch = false;
        // Clear the live list
        m_ActualDevicesOnBusList.clear();
        // 0 means "not found", because the scan starts at address 1. The live list cleared above
        // is not rebuilt by this method.
        int slaveAddressFound = 0;
        int slaveAddress = 1;
        // Set the result variable successfully in the beginning
        UIThreadMessage.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_NO_ERROR;
        int result;
        while (slaveAddress <= MAX_DEVICES_ON_BUS) {
            // Update the progress on the search process
            android.os.Message m = android.os.Message.obtain();
            UIThreadMessage message = new UIThreadMessage();
            message.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICE_PROGRESS;
            message.progress = slaveAddress;
            message.progressMax = MAX_DEVICES_ON_BUS;
            m.obj = message;
            m_uiHandler.sendMessage(m);

            //read the typeID From every Device
            result = modbus.readTypeID(slaveAddress, typeIDRegister);

            // Stops at the first address that answers with the wanted type ID; higher addresses
            // are not probed.
            if (result == typeID) { //is it the right ID
                m_log.addLogString("Found devices at SlaveID: " + slaveAddress);
                slaveAddressFound = slaveAddress;
                break;  //stop searching once the device with the typeID is found
            } else if (result == modbus.ERROR_CONNECTING) {
                Log.d(TAG, "searchDeviceAndChangeSlaveAddress: Connect Error!");
                // Set the search process result
                searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_CONNECT_ERROR;
                //send result to the ui
                android.os.Message m1 = android.os.Message.obtain();
                UIThreadMessage messageSearchResult = new UIThreadMessage();
                messageSearchResult.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_FINISHED;
                messageSearchResult.uiInfoSearchDeviceAndChangeSlaveAddressResult = searchDeviceResult;
                m1.obj = messageSearchResult;
                m_uiHandler.sendMessage(m1);
                return;
            } else if (result == modbus.ERROR_READING_RESPONSE || result == modbus.ERROR_SENDING_REQUEST) {
                //there is no device at this address
            } else { //result is != typeID && != -1 && != -2 && != -3 --> Wrong TypeID!
                Log.d(TAG, "searchDeviceAndChangeSlaveAddress: Wrong id!");
                // Any other answer aborts the whole operation, so a device of another type at a
                // lower address ends the search before the wanted device is reached.
                searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_WRONG_ID;
                //send result to the ui
                android.os.Message m1 = android.os.Message.obtain();
                UIThreadMessage messageSearchResult = new UIThreadMessage();
                messageSearchResult.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_FINISHED;
                messageSearchResult.uiInfoSearchDeviceAndChangeSlaveAddressResult = searchDeviceResult;
                m1.obj = messageSearchResult;
                m_uiHandler.sendMessage(m1);
                return;
            }

            // Cancel is checked once per probed address, after the answer has been handled.
            if (stopSearch) {
                Log.d(TAG, "searchDeviceAndChangeSlaveAddress: Canceled!");
                searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_CANCELED;
                //send result to the ui
                android.os.Message m1 = android.os.Message.obtain();
                UIThreadMessage messageSearchResult = new UIThreadMessage();
                messageSearchResult.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_FINISHED;
                messageSearchResult.uiInfoSearchDeviceAndChangeSlaveAddressResult = searchDeviceResult;
                m1.obj = messageSearchResult;
                m_uiHandler.sendMessage(m1);
                return;
            }

            slaveAddress++;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Did we found a device
        if (slaveAddressFound == 0) {
            searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_DEVICE_NOT_FOUND;
        }
        //try to write new addres, if we found a device
        else { // Try to change the slaveaddress into the register
            // The high byte of the slave ID register is kept and the low byte is replaced.
            // Example: register 0x1205 and new address 7 give 0x1207; an address above 255 keeps
            // only its low 8 bits, so 260 becomes 4.
            try {
                // Keep the high byte of the register and replace the low byte with the new address
                result = (modbus.readSlaveID(slaveAddressFound, slaveIDRegister) & 0xff00) + (newSlaveAddress & 0xff);
                //write the new slave
                modbus.writeSlaveID(slaveAddressFound, result, slaveIDRegister);
                // The save command is addressed to newSlaveAddress, not slaveAddressFound, so it
                // relies on the device already answering at the new address after the write.
                modbus.writeCommand(newSlaveAddress, savecommand, commandRegister);
            } catch (ModbusIOException e) {
                e.printStackTrace();
                m_log.addLogString(e.getMessage());
                // A failed read, write or save ends up here; the FINISHED message below is still
                // sent with both addresses.
                searchDeviceResult = UIThreadMessage.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT.UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_WRITE_ERROR;
            }
        }
        // Send a message to the ui thread
        android.os.Message mFinished = android.os.Message.obtain();
        UIThreadMessage messageSearchFinished = new UIThreadMessage();
        messageSearchFinished.uiCMD = UIThreadMessage.UI_CMD.UI_CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_FINISHED;
        messageSearchFinished.uiInfoSearchDeviceAndChangeSlaveAddressResult = searchDeviceResult;
        //set old and new address
        messageSearchFinished.oldAddress = slaveAddressFound;
        messageSearchFinished.newAddress = newSlaveAddress;
        mFinished.obj = messageSearchFinished;
        m_uiHandler.sendMessage(mFinished);
        return;
    }

    /**************************************************************************
     * Other methods
     **************************************************************************/

    public static void setUiHandler(Handler uiHandlerFromUi) {
        // Static, so every running instance sends its UI messages to this handler from now on.
        m_uiHandler = uiHandlerFromUi;
    }


    /*
     * Get the list with actual devices on the bus
    */
    public static ArrayList<Device> getActualDevicesOnBusList() {
        // For debugging
        Log.d(TAG, "---- getActualDevicesOnBusList START-----");
        for (Device device : m_ActualDevicesOnBusList) {
            // Reads the attribute at index 1, so every device in the list needs at least two
            // attributes or this throws.
            Log.d(TAG, "Attribut 0 enthält:" + device.attributeList.get(1).getValue());
        }
        Log.d(TAG, "---- getActualDevicesOnBusList END -----");
        // Returns the live list itself, which the polling thread clears and refills during
        // searches.
        return m_ActualDevicesOnBusList;
    }

}
