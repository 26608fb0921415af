/*
 * Mutable command record: syncCmd names the requested operation, and the public int fields carry
 * the slave addresses, register numbers and values that operation uses.
 */
package adapter;

public class CommunicationThreadMessage {
    public CMD_t syncCmd;
    public int slaveAddress;
    public int deviceCount;
    public int savecommand;
    public int registerValue;
    public int registerToWrite;
    public int slaveIDRegister;
    public int commandRegister;
    public int typeIDRegister;
    public int typeID;
    public int slaveAddressNew;



    public enum CMD_t {
        CMD_READ_ALL_DEVICES,
        CMD_SEARCH_DEVICE_AND_CHANGE_SLAVE_ADRESS,
        CMD_WRITE_TO_REGISTER,
        CMD_SEARCH_FOR_DEVICES,
        CMD_CLOSE,
        CMD_SETTINGS_CHANGED
    }
}
