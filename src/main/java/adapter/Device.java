/*
 * Represents a device found at one slave address, built from a DeviceSpecification. The
 * constructor hands the specification's own attribute list to the superclass, so the Device and
 * that specification share the same Attribute objects and their readings. To get a separate set,
 * pass the specification through the DeviceSpecification copy constructor first.
 * parseRegisterValuesToAttributes decodes a list of register values into each attribute's raw
 * value and leaves the number conversion to NumberConvert.
 */
package adapter;

import android.util.Log;

import java.util.ArrayList;

import protocols.NumberConvert;

public class Device extends DeviceSpecification {
    private final int slaveID;
    final String TAG = "DEVICE";

    // Gerät aus der Spezifikation mit Slave-Adresse erzeugen
    public Device(DeviceSpecification deviceSpecification, int slaveID) {
        super(deviceSpecification.getDeviceName(),
                deviceSpecification.getTypeID(),
                deviceSpecification.getTypeIDRegister(),
                deviceSpecification.getSlaveIDRegister(),
                deviceSpecification.getCommandRegister(),
                deviceSpecification.getCommandSaveParameter(),
                deviceSpecification.getAttributeList()
        );
        this.slaveID = slaveID;
    }

    public int getSlaveID() {
        return slaveID;
    }

    // Register-Werte in die Attribute übernehmen
    public void parseRegisterValuesToAttributes(ArrayList<Integer> registerValues) {
        // Each attribute's register1, plus register2 for the 32-bit and float types, is a position
        // in registerValues. An attribute whose data type matches no case keeps its previous raw
        // value and its rxCounter.
        for (Attribute attribute : getAttributeList()) {
            try {
                switch (attribute.getDataType()) {
                    case "enum16bit":
                    // enum16bit is decoded exactly like signed16bit, through the
                    // unsigned-to-signed conversion.
                    case "signed16bit": {
                        attribute.setRawValue(builtSignedInt(registerValues.get(attribute.getRegister1())));
                    }
                    break;
                    case "unsigned16bit": {
                        // The register value is stored unchanged and converted to float by
                        // setRawValue.
                        attribute.setRawValue(registerValues.get(attribute.getRegister1()));
                    }
                    break;
                    case "signed32bit": {
                        // The two register values are combined by NumberConvert, with register1's
                        // value passed first and register2's value second.
                        int value1 = attribute.getRegister1();
                        int value2 = attribute.getRegister2();
                        attribute.setRawValue(builtValueInt(registerValues.get(value1), registerValues.get(value2)));
                    }
                    break;
                    case "unsigned32bit": {
                        int value1 = attribute.getRegister1();
                        int value2 = attribute.getRegister2();
                        // This case is built as a long by NumberConvert and then passed to
                        // setRawValue as a float.
                        attribute.setRawValue(builtValueLong(registerValues.get(value1), registerValues.get(value2)));
                    }
                    break;
                    case "float": {
                        int value1 = attribute.getRegister1();
                        int value2 = attribute.getRegister2();
                        attribute.setRawValue(builtValueFloat(registerValues.get(value1), registerValues.get(value2)));
                    }
                    break;
                    // enum8bitHigh and unsigned8bitHigh share the same makeIntHigh decoding, and
                    // the Low pair below shares makeIntLow in the same way.
                    case "enum8bitHigh":
                    case "unsigned8bitHigh": {
                        attribute.setRawValue(builtValueIntHigh(registerValues.get(attribute.getRegister1())));
                    }
                    break;
                    case "signed8bitHigh": {
                        attribute.setRawValue(builtValueSignedIntHigh(registerValues.get(attribute.getRegister1())));
                    }
                    break;
                    case "enum8bitLow":
                    case "unsigned8bitLow": {
                        attribute.setRawValue(builtValueIntLow(registerValues.get(attribute.getRegister1())));
                    }
                    break;
                    case "signed8bitLow": {
                        attribute.setRawValue(builtValueSignedIntLow(registerValues.get(attribute.getRegister1())));
                    }
                    break;
                }
            } catch (IndexOutOfBoundsException ex) {
                // A register position beyond the list ends the whole loop, not just the current
                // attribute, so every later attribute keeps its old raw value and counter.
                Log.w(TAG, "Error while parsing register values to attributes");
                break;
            }
        }
   }

    /**
     * These helpers only forward their arguments to NumberConvert in the order they receive them.
     */
    private static float builtValueFloat(int unit1, int unit2){

        return NumberConvert.makeFloat(unit1, unit2);
    }

    private static long builtValueLong(int unit1, int unit2){
        return NumberConvert.makeLong(unit1, unit2);
    }

    private static int builtValueInt(int unit1, int unit2){
        return NumberConvert.makeInt(unit1, unit2);

    }
    private static int builtValueIntLow(int register){
        return NumberConvert.makeIntLow(register);
    }

    private static int builtValueIntHigh(int register){
        return NumberConvert.makeIntHigh(register);
    }
    private static int builtValueSignedIntLow(int register){
        return NumberConvert.makesignedIntLow(register);
    }

    private static int builtValueSignedIntHigh(int register){
        return NumberConvert.makesignedIntHigh(register);
    }

    private static int builtSignedInt(int register){
        return NumberConvert.makeunsignedIntToSignedInt(register);
    }
}
