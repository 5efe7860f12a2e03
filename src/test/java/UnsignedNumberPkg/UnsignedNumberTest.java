package UnsignedNumberPkg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnsignedNumberTest {

	@Test
	public void UnsignedTextAndZeroFill() {
		// Negative values give their unsigned value.
		assertEquals("80", UnsignedNumber.ByteToHexString((byte)0x80));
		assertEquals("FFFFFFFF", UnsignedNumber.IntToHexString(-1));
		
		// While on, padded to the full width of the type; off again, no leading zeros.
		UnsignedNumber.ZeroFill(true);
		try {
			assertEquals("0A", UnsignedNumber.ByteToHexString((byte)10));
			assertEquals("0792603F", UnsignedNumber.IntToHexString(0x0792603F));
			assertEquals("0000000000300080", UnsignedNumber.LongToHexString(0x300080));
		} finally {
			UnsignedNumber.ZeroFill(false);
		}
		assertEquals("A", UnsignedNumber.LongToHexString(10));
	}//end UnsignedTextAndZeroFill
}//end UnsignedNumberTest
