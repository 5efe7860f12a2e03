package UsbWigglerPkg;

// Stand-in for the USB Wiggler JTAG probe and its driver: one probe on port USB0, with one
// MC9328MX21 board on its JTAG chain for the life of the program.

public class UsbWiggler {

	static final MC9328MX21Board BOARD = new MC9328MX21Board();

	
	// Opens the probe on a port; null when no probe is there.
	public static UsbWiggler Open(String port) {
		return port.equals("USB0") ? new UsbWiggler() : null;
	}

	
	// The chips on the JTAG chain, in scan order.
	public MC9328MX21Board[] Chain() {
		return new MC9328MX21Board[] {BOARD};
	}
}//end UsbWiggler
