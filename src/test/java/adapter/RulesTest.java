/*
 * Checks three things: the device types parsed from devices.xml, the decoding of register words
 * into attribute values, and the scaling and limits of an attribute. specs() runs the activity's
 * own parser on the packaged resource, so each test sees the XML as the app does. The decoding
 * test feeds one shared register list to a Controller and a Sensor built from those specs, then
 * compares every value. The last test builds attributes by hand with attribute() and puts them
 * into a Device, which resolves limits that point at other attributes.
 */
package adapter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import ecs.greenviewm.R;
import ecs.greenviewm.StartScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: the devices.xml parser, the register data types and the scaling. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The activity is only built, not set up; parseXML is called on it directly.
     */
    private static ArrayList<DeviceSpecification> specs() throws Exception {
        return Robolectric.buildActivity(StartScreen.class).get()
                .parseXML(RuntimeEnvironment.getApplication().getResources().getXml(R.xml.devices));
    }

    /**
     * Only the data type, offset, factor and the two limit ids vary. The fixed -5 is what
     * getMinValue returns when minId is -1.
     */
    private static Attribute attribute(String dataType, float offset, float faktor, int minId, int maxId) {
        return new Attribute(0, "a", "a", 0, 1, "", minId, maxId, -5, 50, offset, faktor, "", 2, "", "", false, false,
                dataType, new ArrayList<>(), 0, "readonly", "", "");
    }

    @Test
    public void parserReadsEveryTagOfTheDeviceTypes() throws Exception {
        ArrayList<DeviceSpecification> specs = specs();
        // The Controller comes first and the Sensor second; the other tests pick them by these
        // indexes.
        assertEquals(2, specs.size());
        DeviceSpecification controller = specs.get(0);
        assertEquals(Arrays.asList("Controller", 101, 0, 1, 2, 165, 10), Arrays.asList(controller.getDeviceName(),
                controller.getTypeID(), controller.getTypeIDRegister(), controller.getSlaveIDRegister(),
                controller.getCommandRegister(), controller.getCommandSaveParameter(), controller.getAttributeList().size()));
        Attribute setpoint = controller.getAttributeList().get(1);
        // Setpoint reads a single register, 4, and -1 marks the unused second register. Its min
        // limit is fixed, and its max limit is the attribute at index 2.
        assertEquals(Arrays.asList("Setpoint", 4, -1, -1, 2, 5f, 0.1f, 1, "StateValueView", "Settings", true, false,
                        "signed16bit", "readWrite", "Temperature the controller holds"),
                Arrays.asList(setpoint.getNameDefault(), setpoint.getRegister1(), setpoint.getRegister2(),
                        setpoint.getMinAttributID(), setpoint.getMaxAttributID(), setpoint.getMin(), setpoint.getFaktor(),
                        setpoint.getDecimalnumber(), setpoint.getDisplayType(), setpoint.getFrameType(),
                        setpoint.isDisplayInOverview(), setpoint.isExpertOnly(), setpoint.getDataType(),
                        setpoint.getAccess(), setpoint.getHelpTextDefault()));
        Attribute mode = controller.getAttributeList().get(3);
        assertEquals(Arrays.asList("", Arrays.asList("Off", "Heat", "Cool", "Auto")), Arrays.asList(mode.getUnit(), mode.getEnumList()));
        assertEquals(1, controller.getAttributeList().get(8).getSendValue());
        Attribute hours = specs.get(1).getAttributeList().get(5);
        assertEquals(Arrays.asList("Sensor", 10, 260, 261), Arrays.asList(specs.get(1).getDeviceName(),
                specs.get(1).getTypeIDRegister(), hours.getRegister1(), hours.getRegister2()));
    }

    @Test
    public void everyDataTypeIsBuiltFromItsRegisters() throws Exception {
        // The list index is the register number, so 262 entries reach register 261, the top word
        // of the Sensor's 32-bit counter.
        ArrayList<Integer> registers = new ArrayList<>(Collections.nCopies(262, 0));
        // Byte-wide attributes can share a word: 0xFE32 gives 0x32 from its low byte and 0xFE from
        // its high one, and 0x80FF read signed gives -1 low and -128 high.
        int[][] values = {{3, 0xFFCE}, {4, 200}, {5, 0xFFFF}, {6, 3}, {7, 0xFE32}, {8, 0x80FF}, {20, 0xFFFF}, {21, 0xFFFF},
                {14, 0x5000}, {15, 0x447D}, {16, 0xFFFE}, {17, 0xFFFF}, {18, 0x5A02}, {260, 34464}, {261, 1}};
        for (int[] v : values) {
            registers.set(v[0], v[1]);
        }
        Device controller = new Device(new DeviceSpecification(specs().get(0)), 1);
        Device sensor = new Device(new DeviceSpecification(specs().get(1)), 2);
        controller.parseRegisterValuesToAttributes(registers);
        sensor.parseRegisterValuesToAttributes(registers);
        // signed16bit, signed16bit, unsigned16bit, enum16bit, unsigned8bitLow, enum8bitHigh, signed8bitLow,
        // signed8bitHigh, (Button), unsigned32bit
        double[] expected = {-5.0, 20.0, 6553.5, 3, 0x32, 0xFE, -1, -128, 0, 4294967295.0};
        // 0xFFCE is -50 as signed16bit, so -5.0 implies the factor 0.1, the same factor that turns
        // 200 into 20.0. The tolerance is relative because 0.1 is not exact in float.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(controller.getAttributeList().get(i).getNameDefault(), expected[i],
                    controller.getAttributeList().get(i).getValue(), 1e-3 * Math.abs(expected[i]) + 1e-6);
        }
        // unsigned16bit, float (low word first), signed32bit, unsigned8bitHigh, enum8bitLow, unsigned32bit
        double[] sensorExpected = {0, 1013.25, -2, 0x5A, 2, 100000};
        // In the float, word 15 (0x447D) is the high half and word 14 the low half, giving
        // 1013.25. 0xFFFF:0xFFFE is -2, and 1 * 65536 + 34464 = 100000.
        for (int i = 0; i < sensorExpected.length; i++) {
            assertEquals(sensor.getAttributeList().get(i).getNameDefault(), sensorExpected[i],
                    sensor.getAttributeList().get(i).getValue(), 1e-6);
        }
        // too few registers: parsing stops at the first attribute out of range, earlier ones are set
        Device shortRead = new Device(new DeviceSpecification(specs().get(0)), 1);
        // Only registers 0 to 19 remain, so the 32-bit value at 20 and 21 cannot be read.
        shortRead.parseRegisterValuesToAttributes(new ArrayList<>(registers.subList(0, 20)));
        assertEquals(-5.0, shortRead.getAttributeList().get(0).getValue(), 1e-6);
        assertEquals(0, shortRead.getAttributeList().get(9).getRxCounter());
    }

    @Test
    public void valuesAreScaledAndLimitsComeFixedOrFromAnotherAttribute() {
        Attribute scaled = attribute("unsigned16bit", -100, 0.5f, -1, 1);
        scaled.setRawValue(300);
        // offset before factor: (300 - 100) * 0.5
        assertEquals(100.0, scaled.getValue(), 1e-9);
        assertEquals("0.00", scaled.getFormatString());
        Attribute limit = attribute("signed16bit", 0, 2, -1, -1);
        limit.setRawValue(21);
        Attribute enumLimit = attribute("enum16bit", 0, 1, -1, -1);
        Device device = new Device(new DeviceSpecification("d", 1, 0, 1, 2, 3,
                new ArrayList<>(Arrays.asList(scaled, limit, enumLimit))), 1);
        // minId -1 gives the fixed -5. maxId 1 takes the value of the attribute at index 1, limit,
        // which is 21 * 2 = 42.
        assertEquals(-5.0, scaled.getMinValue(device), 1e-9);
        assertEquals(42.0, scaled.getMaxValue(device), 1e-9);
        // Max id 2 points at enumLimit, whose raw value was never set, and the test expects 0.
        assertEquals(0.0, attribute("signed16bit", 0, 1, 2, 2).getMaxValue(device), 1e-9);
    }
}
