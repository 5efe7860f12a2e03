package UsbWigglerPkg;

import java.util.HashMap;

// Stand-in for the MC9328MX21 board: its JTAG ID and IR length, its ARM926EJ-S core and its
// memory as plain storage (what was never written reads 0). The core runs one 32-bit ARM
// instruction at a time from PC: MOV Rd,#imm and B/BL execute, any other instruction only moves
// PC on by 4. It halts before an instruction at a hardware comparator's address and at a BKPT.

public class MC9328MX21Board {

	public final int JtagID = 0x0792603F;
	public final int IRLength = 4;
	// Registers: R0 to R15, CPSR, then the CP15 control register.
	public static final int LR = 14, PC = 15, REGISTER_COUNT = 18;
	// Causes of a halt
	public static final int HALT_REQUEST = 0, BREAKPOINT = 1, SINGLE_STEP = 2, BKPT_INSTRUCTION = 3;
	// A run that meets no breakpoint within this many steps leaves the core running.
	static final int RUN_STEP_LIMIT = 100000;

	public long[] Registers = new long[REGISTER_COUNT];
	// The two hardware-breakpoint comparators; -1 is unused.
	public long[] Comparators = {-1, -1};
	public boolean Running = false;
	public int Cause = HALT_REQUEST;
	HashMap<Long, Byte> Memory = new HashMap<>();

	
	// The address bus is 32 bits wide.
	public void WriteByte(long address, byte value) {
		Memory.put(address & 0xFFFFFFFFL, value);
	}

	
	public byte ReadByte(long address) {
		return Memory.getOrDefault(address & 0xFFFFFFFFL, (byte)0);
	}

	
	public void ResetHalt() {
		Registers[PC] = 0;
		Halt(HALT_REQUEST);
	}

	
	void Halt(int cause) {
		Running = false;
		Cause = cause;
	}

	
	public void Run() {
		Running = true;
		for (int i = 0; i < RUN_STEP_LIMIT; i += 1) {
			if (Registers[PC] == Comparators[0] || Registers[PC] == Comparators[1]) {
				Halt(BREAKPOINT);
				return;
			}
			if (!Step()) {
				return;
			}
		}
	}

	
	public void SingleStep(int count) {
		Cause = SINGLE_STEP;
		for (int i = 0; i < count && Step(); i += 1) {
		}
	}

	
	// Executes the instruction at PC; false when it is a BKPT, which halts with PC on it.
	boolean Step() {
		long pc = Registers[PC];
		int instruction = 0;
		for (int i = 3; i >= 0; i -= 1) {
			instruction = (instruction << 8) | (ReadByte(pc + i) & 0xFF);
		}
		if ((instruction & 0xFFF000F0) == 0xE1200070) {
			Halt(BKPT_INSTRUCTION);
			return false;
		}
		Registers[PC] = pc + 4;
		if ((instruction & 0x0FE00000) == 0x03A00000) {
			// MOV Rd,#imm: imm8 rotated right by twice the rotate field
			Registers[(instruction >> 12) & 0xF] = 
					Integer.rotateRight(instruction & 0xFF, 2 * ((instruction >> 8) & 0xF)) & 0xFFFFFFFFL;
		} else if ((instruction & 0x0E000000) == 0x0A000000) {
			// B/BL: signed word offset from PC + 8; BL saves the return address in LR
			if ((instruction & 0x01000000) != 0) {
				Registers[LR] = pc + 4;
			}
			Registers[PC] = (pc + 8 + ((instruction << 8) >> 6)) & 0xFFFFFFFFL;
		}
		return true;
	}
}//end MC9328MX21Board
