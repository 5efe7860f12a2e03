package MacraigorApiPkg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import UnsignedNumberPkg.UnsignedNumber;
import UsbWigglerPkg.MC9328MX21Board;
import UsbWigglerPkg.UsbWiggler;

/**
 * JTAG API over the probe's driver: connection, scan chain, core, memory, image download,
 * breakpoints and run control.
 *
 */

public class MacraigorApi {

	static final String USB_WIGGLER = "UsbWiggler";
	static final String ARM926T = "ARM926T";
	static final int MMU_OFF = 0;
	// The ARM926T's registers in list order: the general-purpose ones, then CP15 control.
	static final String[] REGISTER_NAMES = {"R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7",
			"R8", "R9", "R10", "R11", "R12", "SP", "LR", "PC", "CPSR", "ctrl"};
	static final int GENERAL_PURPOSE_REGISTER_COUNT = REGISTER_NAMES.length - 1;
	static final int BKPT = 0xE1200070;

	UsbWiggler Probe;
	MC9328MX21Board[] Chain = new MC9328MX21Board[0];
	MC9328MX21Board Target;
	String LastError = "";
	String Status = "";
	// Entry point of each downloaded image, by file name
	HashMap<String, Long> ImageStarts = new HashMap<>();
	// Address, address space and saved instruction of each software breakpoint, by number
	HashMap<Integer, long[]> SoftwareBreakpoints = new HashMap<>();

	
	boolean Fail(String error) {
		LastError = error;
		return false;
	}

	
	// Target calls need a connection and an initialized core.
	boolean Ready() {
		return Target != null || Fail(Probe == null ? "Not connected" : "Target not initialized");
	}

	
	boolean Ready(int space) {
		if (space != MMU_OFF) {
			return Fail("Unknown address space " + space);
		}
		return Ready();
	}

	
	public String ErrorText() {
		return LastError;
	}

	
	public boolean SetConnection(String device, String port, String options) {
		if (!device.equals(USB_WIGGLER)) {
			return Fail("Unknown device " + device);
		}
		UsbWiggler probe = UsbWiggler.Open(port);
		if (probe == null) {
			return Fail("No " + device + " on port " + port);
		}
		Probe = probe;
		return true;
	}

	
	public boolean AnalyzeJtagScanChain(int speed) {
		if (Probe == null) {
			return Fail("Not connected");
		}
		Chain = Probe.Chain();
		return true;
	}

	
	public int JtagScanChainDeviceCount() {
		return Chain.length;
	}

	
	public int JtagScanChainJtagID(int index) {
		return Chain[index].JtagID;
	}

	
	// The IR length of the whole chain
	public int JtagScanChainIRLength() {
		return Arrays.stream(Chain).mapToInt(chip -> chip.IRLength).sum();
	}

	
	// cpuList names the core of each chip on the chain, in scan order.
	public boolean InitializeTarget(int speed, String[] cpuList) {
		if (Probe == null) {
			return Fail("Not connected");
		}
		MC9328MX21Board[] chips = Probe.Chain();
		if (cpuList.length != chips.length) {
			return Fail(chips.length + " chips on the scan chain, " + cpuList.length + " cores listed");
		}
		for (String cpu : cpuList) {
			if (!cpu.equals(ARM926T)) {
				return Fail("Unknown core " + cpu);
			}
		}
		Target = chips[0];
		return true;
	}

	
	public boolean ResetHaltTarget() {
		if (!Ready()) {
			return false;
		}
		Target.ResetHalt();
		return true;
	}

	
	public void TerminateTarget() {
		Target = null;
	}

	
	public boolean GetStatus() {
		if (!Ready()) {
			return false;
		}
		Status = Target.Running ? "Running" : "Stopped";
		return true;
	}

	
	public String StatusText() {
		return Status;
	}

	
	public int GeneralPurposeRegisterListCount() {
		return GENERAL_PURPOSE_REGISTER_COUNT;
	}

	
	public String GeneralPurposeRegisterNameList(int index) {
		return REGISTER_NAMES[index];
	}

	
	public String GetProgramCounterName() {
		return REGISTER_NAMES[MC9328MX21Board.PC];
	}

	
	// Index of the first of count consecutive registers from name; -1 if there are no such.
	int RegisterIndex(String name, int count) {
		int first = Arrays.asList(REGISTER_NAMES).indexOf(name);
		if (first < 0 || first + count > REGISTER_NAMES.length) {
			Fail("No " + count + " registers from " + name);
			return -1;
		}
		return Ready() ? first : -1;
	}

	
	public boolean WriteRegister(String name, long[] values) {
		int first = RegisterIndex(name, values.length);
		for (int i = 0; first >= 0 && i < values.length; i += 1) {
			Target.Registers[first + i] = values[i] & 0xFFFFFFFFL;
		}
		return first >= 0;
	}

	
	public boolean ReadRegister(String name, long[] values) {
		int first = RegisterIndex(name, values.length);
		if (first >= 0) {
			System.arraycopy(Target.Registers, first, values, 0, values.length);
		}
		return first >= 0;
	}

	
	public boolean ReadGeneralPurposeRegisters(long[] values) {
		return ReadRegister(REGISTER_NAMES[0], values);
	}

	
	public int DecodeAddressSpace(String name) {
		return name.equals("MMU-off") ? MMU_OFF : -1;
	}

	
	// Target buffer for writes with useRegisters; the stand-in board writes memory the same way
	// either way, so the address is not kept.
	public boolean SetRegisterBufferAddress(long address) {
		return Ready();
	}

	
	public boolean WriteMemory(long address, int space, boolean useRegisters, byte[] values) {
		if (!Ready(space)) {
			return false;
		}
		for (int i = 0; i < values.length; i += 1) {
			Target.WriteByte(address + i, values[i]);
		}
		return true;
	}

	
	// Words are 32 bits, little-endian.
	public boolean WriteMemory(long address, int space, boolean useRegisters, int[] values) {
		ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asIntBuffer().put(values);
		return WriteMemory(address, space, useRegisters, bytes.array());
	}

	
	public boolean ReadMemory(long address, int space, byte[] values) {
		if (!Ready(space)) {
			return false;
		}
		for (int i = 0; i < values.length; i += 1) {
			values[i] = Target.ReadByte(address + i);
		}
		return true;
	}

	
	public boolean ReadMemory(long address, int space, int[] values) {
		byte[] bytes = new byte[values.length * 4];
		if (!ReadMemory(address, space, bytes)) {
			return false;
		}
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(values);
		return true;
	}

	
	// Writes each unit of widthBytes its own address, then its inverse, reading each pass back.
	public boolean RAMTest(long start, int space, int widthBytes, int size) {
		for (long pattern : new long[] {0, -1}) {
			for (long offset = 0; offset < size; offset += widthBytes) {
				if (!WriteMemory(start + offset, space, false, Unit((start + offset) ^ pattern, widthBytes))) {
					return false;
				}
			}
			for (long offset = 0; offset < size; offset += widthBytes) {
				byte[] read = new byte[widthBytes];
				if (!ReadMemory(start + offset, space, read)) {
					return false;
				}
				if (!Arrays.equals(read, Unit((start + offset) ^ pattern, widthBytes))) {
					return Fail("RAM test failed at 0x" + UnsignedNumber.LongToHexString(start + offset));
				}
			}
		}
		return true;
	}

	
	// The low widthBytes bytes of value, little-endian
	static byte[] Unit(long value, int widthBytes) {
		return Arrays.copyOf(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array(), widthBytes);
	}

	
	// Writes each loadable segment of an ELF32 little-endian file, the rest of its memory size zeroed.
	public boolean DownloadImage(String file, int space, int width) {
		if (!Ready(space)) {
			return false;
		}
		ByteBuffer image;
		try {
			image = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))).order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			return Fail("Cannot read " + file);
		}
		if (image.limit() < 52 || image.getInt(0) != 0x464C457F || image.get(4) != 1 || image.get(5) != 1) {
			return Fail(file + " is not an ELF32 little-endian file");
		}
		for (int i = 0; i < image.getShort(0x2C); i += 1) {
			int header = image.getInt(0x1C) + i * image.getShort(0x2A);
			// PT_LOAD segments only
			if (image.getInt(header) == 1) {
				byte[] segment = new byte[image.getInt(header + 0x14)];
				image.get(image.getInt(header + 4), segment, 0, image.getInt(header + 0x10));
				WriteMemory(image.getInt(header + 0xC) & 0xFFFFFFFFL, space, false, segment);
			}
		}
		ImageStarts.put(file, image.getInt(0x18) & 0xFFFFFFFFL);
		return true;
	}

	
	// -1 if no image was downloaded from file
	public long LoadImageStartsAt(String file) {
		return ImageStarts.getOrDefault(file, -1L);
	}

	
	public boolean SetSoftwareBreakpoint(int number, int space, long address) {
		int[] instruction = new int[1];
		if (!ReadMemory(address, space, instruction) || !WriteMemory(address, space, false, new int[] {BKPT})) {
			return false;
		}
		SoftwareBreakpoints.put(number, new long[] {address, space, instruction[0]});
		return true;
	}

	
	public boolean ClearSoftwareBreakpoint(int number) {
		long[] breakpoint = SoftwareBreakpoints.remove(number);
		if (breakpoint == null) {
			return Fail("No software breakpoint " + number);
		}
		return WriteMemory(breakpoint[0], (int)breakpoint[1], false, new int[] {(int)breakpoint[2]});
	}

	
	public boolean SetHardwareBreakpoint(int number, long address) {
		if (!Ready()) {
			return false;
		}
		if (number < 0 || number >= Target.Comparators.length) {
			return Fail("No hardware breakpoint " + number);
		}
		Target.Comparators[number] = address;
		return true;
	}

	
	public boolean ClearHardwareBreakpoint(int number) {
		return SetHardwareBreakpoint(number, -1);
	}

	
	// Fills number and software with the breakpoint set at address, if there is one.
	public boolean BreakpointMatchesThisAddress(long address, int[] number, boolean[] software) {
		if (!Ready()) {
			return false;
		}
		for (Map.Entry<Integer, long[]> breakpoint : SoftwareBreakpoints.entrySet()) {
			if (breakpoint.getValue()[0] == address) {
				number[0] = breakpoint.getKey();
				software[0] = true;
				return true;
			}
		}
		for (int i = 0; i < Target.Comparators.length; i += 1) {
			if (Target.Comparators[i] == address) {
				number[0] = i;
				software[0] = false;
				return true;
			}
		}
		return false;
	}

	
	public boolean RunTargetFromAddress(long address) {
		if (!Ready()) {
			return false;
		}
		Target.Registers[MC9328MX21Board.PC] = address;
		return RunTargetFromPC();
	}

	
	public boolean RunTargetFromPC() {
		if (!Ready()) {
			return false;
		}
		Target.Run();
		return true;
	}

	
	// Puts the new PC in pcCause[0] and the cause of the halt in pcCause[1].
	public boolean SingleStep(int count, long[] pcCause) {
		if (!Ready()) {
			return false;
		}
		Target.SingleStep(count);
		pcCause[0] = Target.Registers[MC9328MX21Board.PC];
		pcCause[1] = Target.Cause;
		return true;
	}
}//end MacraigorApi
