/*
 * Describes one device type: its name, its type ID, the registers for the type ID, the slave
 * address and a command, the command value, and the list of Attribute definitions. The first
 * constructor keeps the given list object itself. The copy constructor builds a new list of new
 * Attribute objects, so the copy gets its own raw values and receive counters, which start at
 * zero.
 */
package adapter;

import java.util.ArrayList;

public class DeviceSpecification {
    private final String deviceName;
    private final int typeID;
    // TypIDRegister = Adresse der Typ-ID
    private final int typeIDRegister;
    private final int command;
    /**
     * Returned by getSlaveIDRegister under that shorter name.
     */
    private final int slaveIDRegisterLOWBYTE;
    private final int commandRegister;
    /**
     * Package-private, so Device and the other adapter classes can reach the list directly as well
     * as through getAttributeList.
     */
    final ArrayList<Attribute> attributeList;

    public DeviceSpecification(String deviceName, int typeID, int typeIDRegister, int slaveIDRegisterLOWBYTE, int commandRegister, int command, ArrayList<Attribute> attributes) {
        this.deviceName = deviceName;
        this.typeID = typeID;
        this.typeIDRegister = typeIDRegister;
        this.slaveIDRegisterLOWBYTE = slaveIDRegisterLOWBYTE;
        this.commandRegister = commandRegister;
        this.command = command;
        this.attributeList = attributes;
    }

    public DeviceSpecification(DeviceSpecification other) {
        this.deviceName = other.deviceName;
        this.typeID = other.typeID;
        this.typeIDRegister = other.typeIDRegister;
        this.slaveIDRegisterLOWBYTE = other.slaveIDRegisterLOWBYTE;
        this.commandRegister = other.commandRegister;
        this.command = other.command;
        this.attributeList = new ArrayList<>();
        // getNameDefault and getHelpTextDefault are used here instead of getName and getHelpText,
        // which under a German locale would copy the German text into the default slot. The enum
        // list is passed by reference, so the original and the copy share it.
        for (Attribute attribute : other.attributeList) {
            this.attributeList.add(new Attribute(
                    attribute.getMaxAttributID(),
                    attribute.getNameDefault(),
                    attribute.getNameDE(),
                    attribute.getRegister1(),
                    attribute.getRegister2(),
                    attribute.getUnit(),
                    attribute.getMinAttributID(),
                    attribute.getMaxAttributID(),
                    attribute.getMin(),
                    attribute.getMax(),
                    attribute.getOffset(),
                    attribute.getFaktor(),
                    attribute.getFormel(),
                    attribute.getDecimalnumber(),
                    attribute.getDisplayType(),
                    attribute.getFrameType(),
                    attribute.isDisplayInOverview(),
                    attribute.isExpertOnly(),
                    attribute.getDataType(),
                    attribute.getEnumList(),
                    attribute.getSendValue(),
                    attribute.getAccess(),
                    attribute.getHelpTextDefault(),
                    attribute.getHelpTextDE()
            ));
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getTypeID() {
        return typeID;
    }
    // Abfragen des Typ-Registers
    public int getTypeIDRegister() {
        return typeIDRegister;
    }
    // Beschreiben des Slaveadressregisters
    public int getSlaveIDRegister() {
        return slaveIDRegisterLOWBYTE;
    }

    public int getCommandRegister() {
        return commandRegister;
    }

    public int getCommandSaveParameter() {
        return command;
    }

    /**
     * Returns the live list, so any change made through it also changes this specification.
     */
    public ArrayList<Attribute> getAttributeList() {
        return attributeList;
    }
}
