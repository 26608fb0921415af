/*
 * Holds one device value definition: where its registers sit, how to scale it, its limits, its
 * display and access settings, and the latest raw reading. setRawValue stores a reading and counts
 * it, and getValue turns the stored reading into a scaled value. Names and help texts each come in
 * a default and a German form, and the device locale picks between them on every call. A limit is
 * either fixed or read from another attribute of the same Device, which is looked up by its
 * position in the attribute list.
 */
package adapter;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class Attribute {
    private final String name, unit, formel, displayType, frameType, dataType, access;
    private final String nameDE;
    private final String helpText;
    private final String helpTextDE;
    static final String TAG = "Attribute";
    private final ArrayList<String> enumList;
    private final float min, max, offset, faktor;
    /**
     * register1 and register2 are positions in the list passed to
     * Device.parseRegisterValuesToAttributes, and the parser reads register2 only for the 32-bit
     * and float types. minAttributID and maxAttributID are -1 for a fixed limit; any other value
     * is a position in the device attribute list.
     */
    private final int register1,  register2, minAttributID, maxAttributID, decimalnumber, sendValue;
    private final boolean displayInOverview, expertOnly;
    /**
     * Stays 0 until the first setRawValue call, so before any reading getValue returns offset
     * times faktor.
     */
    private double rawValue;
    /**
     * Incremented by setRawValue and exposed by getRxCounter; 0 means no reading has been stored
     * yet.
     */
    private int rxCounter;

    // Konstruktor der class
    public Attribute(int id, String name, String nameDE, int register1, int register2, String unit, int minAttributID, int maxAttributID, float min, float max, float offset, float faktor, String formel, int decimalnumber, String displayType, String frameType, boolean displayInOverview, boolean expertOnly, String dataType, ArrayList<String> enumList, int sendValue, String access, String helpText, String helpTextDE) {
        this.name = name;
        this.nameDE = nameDE;
        this.register1 = register1;
        this.register2 = register2;
        this.unit = unit;
        this.minAttributID = minAttributID;
        this.maxAttributID = maxAttributID;
        this.min = min;
        this.max = max;
        this.offset = offset;
        this.faktor = faktor;
        this.formel = formel;
        this.decimalnumber = decimalnumber;
        this.displayType = displayType;
        this.frameType = frameType;
        this.displayInOverview = displayInOverview;
        this.expertOnly = expertOnly;
        this.dataType = dataType;
        this.enumList = enumList;
        this.sendValue = sendValue;
        this.access = access;
        this.helpText = helpText;
        this.helpTextDE = helpTextDE;
    }
    public String getName() {
        // The language is checked on each call, so a locale change takes effect without rebuilding
        // the attribute; any language other than "de", such as "en" or "fr", gets the default
        // name.
        String lngCode = Locale.getDefault().getLanguage();

        switch (lngCode) {
            case "de": return nameDE;
            default: return name;
        }
    }
    // namen holen
    public String getNameDefault() {
        return this.name;
    }
    // Namen in Deutsch
    public String getNameDE() {
        return this.nameDE;
    }
    // Modbus Register 1
    public int getRegister1() {
        return this.register1;
    }
    // Modbus Register 2
    public int getRegister2() {
        return this.register2;
    }
    // Einheit holen
    public String getUnit() {
        return this.unit;
    }
    // ID für Max Wert
    public int getMaxAttributID() {
        return this.maxAttributID;
    }
    // ID für min. Wert
    public int getMinAttributID() {
        return this.minAttributID;
    }
    // Minimalen Wert holen
    public float getMin() {
        return this.min;
    }
    // Maximalen Wert holen
    public float getMax() {
        return this.max;
    }
    // Offset Wert holen
    public float getOffset() {
        return this.offset;
    }
    // Faktor Wert holen
    public float getFaktor() {
        return this.faktor;
    }
    // Formel holen
    public String getFormel() {return this.formel;}
    // Stellen hinter dem Komma
    public int getDecimalnumber() {return this.decimalnumber;}
    // Anzeigentyp holen
    public String getDisplayType() { return this.displayType;}
    // Rahmentyp holen
    public String getFrameType() { return this.frameType;}
    //Prüfen, ob die Werte angezeigt werden sollen
    public boolean isDisplayInOverview() {return this.displayInOverview;}
    // Prüfen, ob es sich um Expertwerte handlet
    public boolean isExpertOnly() {return this.expertOnly; }
    // Datentyp
    public String getDataType() {return this.dataType;}
    // Liste bei Anzeigentyp Enum holen
    public ArrayList<String> getEnumList() {return this.enumList;}
    // Wert erzeugen
    public double getValue() {
        // The offset is added before scaling: raw 200, offset -100 and faktor 0.1 give (200 - 100)
        // * 0.1 = 10.0.
        return (rawValue + getOffset()) * getFaktor();
    }
    // Modbus-RAW-Wert setzen
    public void setRawValue(float value) {this.rawValue = value;rxCounter++;}
    // Wert, der geschrieben werden soll
    public int getSendValue() {return this.sendValue;}
    //Schreib und Lesezugriff auf das Attribut
    public String getAccess() {return access;}
    public String getHelpText() {
        // Same locale rule as getName: "de" picks helpTextDE and every other language gets
        // helpText.
        String lngCode = Locale.getDefault().getLanguage();

        switch (lngCode) {
            case "de": return helpTextDE;
            default: return helpText;
        }
    }
    public String getHelpTextDefault() {
        return this.helpText;
    }
    public String getHelpTextDE() {
        return this.helpTextDE;
    }

    public int getRxCounter() {
        return this.rxCounter;
    }
    // Anz. Stellen hinter dem Komma
    public String getFormatString() {
        StringBuilder formatString;
        // Builds a pattern of zeros, one per decimal place after the point: 0 decimals gives "0",
        // and 2 decimals gives "0.00".
        if (getDecimalnumber() == 0) formatString = new StringBuilder("0");
        else {
            formatString = new StringBuilder("0.");
            for (int j = 0; j < getDecimalnumber(); j++) {
                formatString.append("0");
            }
        }
        return formatString.toString();
    }
    // Minimalwert: fest oder aus dem Attribut mit der min. ID
    public double getMinValue(Device device) {
        // -1 means a fixed limit taken from the min field; any other value is used as an index
        // into the device attribute list, so it must be a valid position there or get throws
        // IndexOutOfBoundsException.
        switch (getMinAttributID()) {
            case -1:
                return min;
            default:
                // For numeric types the limit is the referenced attribute's current scaled value,
                // so it follows that attribute's latest reading rather than a fixed number.
                switch (device.getAttributeList().get(getMinAttributID()).getDataType()) {
                    case "signed16bit":
                    case "signed32bit":
                    case "float":
                    case "unsigned8bitLow":
                    case "unsigned8bitHigh":
                    case "unsigned16bit":
                    case "unsigned32bit":
                    case "signed8bitHigh":
                    case "signed8bitLow":
                        return device.getAttributeList().get(getMinAttributID()).getValue();
                    case "enum8bitLow":
                    case "enum16bit":
                    case "enum8bitHigh":
                        Log.e(TAG,"We should not take a minimumValue from a Enum Atrribute, check device.xml");
                        break;
                    default: break;
                }
        }
        // Reached when the referenced attribute has an enum type, which is logged first, or a data
        // type that matches no case.
        return 0d;
    }
    // Maximalwert: fest oder aus dem Attribut mit der max. ID
    public double getMaxValue(Device device) {
        // Mirrors getMinValue using maxAttributID and max: -1 returns max, a numeric referenced
        // attribute returns its getValue, and anything else returns 0.
        switch (getMaxAttributID()) {
            case -1:
                return max;
            default:
                switch (device.getAttributeList().get(getMaxAttributID()).getDataType()) {
                    case "signed16bit":
                    case "signed32bit":
                    case "float":
                    case "unsigned8bitLow":
                    case "unsigned8bitHigh":
                    case "unsigned16bit":
                    case "unsigned32bit":
                    case "signed8bitHigh":
                    case "signed8bitLow":
                        return device.getAttributeList().get(getMaxAttributID()).getValue();
                    case "enum8bitLow":
                    case "enum16bit":
                    case "enum8bitHigh":
                        Log.e(TAG,"We should not take a maximum value from a Enum Atrribute, check device.xml");
                        break;
                    default: break;
                }
        }
        return 0d;
    }
}
