/*
 * Combines two 16-bit register values into wider numbers, or splits and sign-extends a single
 * register.
 */
package protocols;

final public class NumberConvert {

	static public float makeFloat(int regLow, int regHigh) {
		// E.g. regLow 0x0000 and regHigh 0x3F80 give bits 0x3F800000, which is 1.0f.
		return Float.intBitsToFloat((regLow & 0xFFFF) | ((regHigh & 0xFFFF) << 16));
	}

	static public long makeLong(int regLow, int regHigh){
		// The long cast keeps this unsigned: 0xFFFF, 0xFFFF gives 4294967295 here but -1 from
		// makeInt.
		return (regLow & 0xFFFF) | ((long)(regHigh & 0xFFFF) << 16);
	}

	static public int makeInt(int regLow, int regHigh) {
		return (regLow & 0xFFFF) | ((regHigh & 0xFFFF) << 16);
	}
	
	static public int makeIntHigh(int intAll){
	    return (intAll & 0xFF00) >> 8;
	}

	static public int makeIntLow(int intAll){
	    return intAll & 0x00FF;
	}

	//max range: -32,768 to 32,767
        static public int makeunsignedIntToSignedInt(int regNumber){
            return  (short)regNumber;
        }
        
        static public int makesignedIntHigh(int regNumber){
            return (byte) ((regNumber & 0xFF00) >> 8);
        }

        static public int makesignedIntLow(int regNumber){
            return (byte) (regNumber & 0xFF);
        }
 
}
