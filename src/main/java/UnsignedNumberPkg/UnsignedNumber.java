package UnsignedNumberPkg;

/**
 * Formats numbers as unsigned hexadecimal text in capitals, without "0x".
 *
 */

public class UnsignedNumber {

	// While on, text is padded with leading zeros to the full width of its type.
	static boolean ZeroFillOn = false;

	
	public static void ZeroFill(boolean on) {
		ZeroFillOn = on;
	}

	
	public static String ByteToHexString(byte value) {
		return ToHexString(value & 0xFFL, 2);
	}

	
	public static String IntToHexString(int value) {
		return ToHexString(value & 0xFFFFFFFFL, 8);
	}

	
	public static String LongToHexString(long value) {
		return ToHexString(value, 16);
	}

	
	static String ToHexString(long value, int digits) {
		String text = Long.toHexString(value).toUpperCase();
		return ZeroFillOn ? "0".repeat(digits - text.length()) + text : text;
	}
}//end UnsignedNumber
