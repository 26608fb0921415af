/*
 * Mutable message in which uiCMD names the event. Its public fields carry progress and
 * progressMax, the old and new addresses, errorId, validRxCounter, a text message, and one result
 * enum for each kind of operation.
 */
package adapter;

public class UIThreadMessage {

    public int progress;
    public int progressMax;
    public int oldAddress;
    public int newAddress;
    public int errorId;
    public int validRxCounter;
    public String message;


    /**
     * Each of the three FINISHED values has a result enum with a matching name below. Nothing in
     * the code links them, so the receiver has to read the field that fits uiCMD.
     */
    public enum UI_CMD {
        UI_CMD_READ_DEVICE_VALUES_FINISHED,
        UI_CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_FINISHED,
        UI_CMD_SEARCH_DEVICES_FINISHED,
        UI_CMD_SEARCH_DEVICE_PROGRESS,
        UI_CMD_MESSAGE
    }

    public UI_CMD uiCMD;

    public UI_CMD_READ_DEVICE_VALUES_RESULT uiCmdReadDeviceValuesResult;

    public enum UI_CMD_READ_DEVICE_VALUES_RESULT {
        UI_CMD_READ_DEVICE_VALUES_NO_ERROR,
        UI_CMD_READ_DEVICE_VALUES_CONNECT_ERROR,
    }

    public UI_INFO_SEARCH_DEVICES_RESULT uiInfoSearchDevicesResult;
    public enum UI_INFO_SEARCH_DEVICES_RESULT {
        UI_INFO_SEARCH_DEVICES_NO_ERROR,
        UI_INFO_SEARCH_DEVICES_CONNECT_ERROR,
        UI_INFO_SEARCH_DEVICES_NOT_ALL_DEVICES_FOUND,
        UI_INFO_SEARCH_DEVICES_CANCELED,
        UI_INFO_SEARCH_DEVICES_DEVICE_NOT_IDENTIFIED,
    }

    public UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT uiInfoSearchDeviceAndChangeSlaveAddressResult;

    public enum UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_RESULT {
        UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_NO_ERROR,
        UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_CANCELED,
        UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_DEVICE_NOT_FOUND,
        UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_WRITE_ERROR,
        UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_CONNECT_ERROR,
        UI_INFO_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADDRESS_WRONG_ID,
    }
}
