package BoardTest;

import MacraigorApiPkg.MacraigorApi;

import UnsignedNumberPkg.UnsignedNumber;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runners.MethodSorters;

/**
 * A test to talk through USB/JTAG to an MC9328MX21
 *
 */

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MC9328MX21 {

	//JTAG API shared by all tests, created in setUpBeforeClass
	static MacraigorApi MacraigorApiJni;
	
	static final long RAM_START = 0xC0000000L;
	static final int  RAM_SIZE    = 0x1000;

	// Define which port device connects to:
	//    USB0 is the first USB device
	//    USB1 is the second USB device
	static final String MACRAIGOR_JTAG_DEVICE = "UsbWiggler"; 
	static final String USB_PORT = "USB0";                    
	/**
	 * The same speed is used for scan-chain analysis and target initialization.
	 */
	static final int JTAG_SPEED = 2;                         

	
	public static void main(String[] args) {
		// Lets the class run as a plain program through the JUnit runner.
		JUnitCore.main(MC9328MX21.class.getName());
	}

	
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// One API instance is shared by every test, so connection and target state carry over
		// between them.
		MacraigorApiJni = new MacraigorApi();
	}

	
	
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		// Runs once after all tests and releases the target.
		MacraigorApiJni.TerminateTarget();
	}

	
	
	@Test
	public void ScanChainAnalysis() {
		int EXPECTED_JTAG_ID = 0x0792603F;
		int EXPECTED_CHIP_COUNT = 1;
		int EXPECTED_IR_LENGTH = 4;
	    
		// Open connection to device via USB.
		assertTrue("Set Connection " + MacraigorApiJni.ErrorText(), MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE,USB_PORT,""));
		
	    // ANALYZE SCAN CHAIN
		assertTrue("Analyze scan chain " + MacraigorApiJni.ErrorText(), MacraigorApiJni.AnalyzeJtagScanChain(JTAG_SPEED));

		// One device expected, so index 0 below is the only chip on the chain.
		assertThat("Number of chips found on scan chain", MacraigorApiJni.JtagScanChainDeviceCount(), is(EXPECTED_CHIP_COUNT));
	    
	    int id = MacraigorApiJni.JtagScanChainJtagID(0);
	    assertThat("JTAG Chip ID", id, is(EXPECTED_JTAG_ID));
	    
		assertThat("JTAG Chip ID", MacraigorApiJni.JtagScanChainJtagID(0), is(EXPECTED_JTAG_ID));
		// Compares the same ID as hex strings so a failure shows the ID in hex.
		assertThat("JTAG Chip ID", UnsignedNumber.IntToHexString(MacraigorApiJni.JtagScanChainJtagID(0)), is(UnsignedNumber.IntToHexString(EXPECTED_JTAG_ID)));
	    assertThat("IR length",    MacraigorApiJni.JtagScanChainIRLength(), is(EXPECTED_IR_LENGTH));
	}//end ScanChainAnalysis

	

	/**
	 * Leaves the target halted; CpuRegistersTest, WriteThenReadMemory, RAMTest and RunProgram
	 * require "Stopped" and rely on this test having run first, which the name-ascending method
	 * order of the class ensures.
	 */
	@Test
	public void ConnectToTarget() {
	    // Target device to be initialized.
		String[] CPU_LIST =  {
				"ARM926T"      //MC9328MX21/ARM926EJ-S
			};
		
	    // Open connection to device via USB.
		assertTrue("Set Connection " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE,USB_PORT,""));

		// Set JTAG clock speed and initialize cores that are listed in cpu_list.
		assertTrue("Intialize Target " + MacraigorApiJni.ErrorText(), MacraigorApiJni.InitializeTarget(JTAG_SPEED,CPU_LIST));

		//Halt the Target
		assertTrue("ResetTarget " + MacraigorApiJni.ErrorText(), MacraigorApiJni.ResetHaltTarget());
		// GetStatus is called before each StatusText read so the text reflects the current target
		// state.
		MacraigorApiJni.GetStatus();
		assertEquals("Target Should be halted", "Stopped",MacraigorApiJni.StatusText());
		
		assertThat("Verify connection",MacraigorApiJni.StatusText(), is("Stopped") );
		// Implied by the check above; kept as a second wording of the halted state.
		assertThat("Verify connection",MacraigorApiJni.StatusText(), is(not("Running")) );

	}// end ConnectToTarget


	
	@Test
	public void SetupTarget() {

		// Each register write passes a one-element array, so each call carries a single 32-bit
		// value.
		int[] ahb_register_value = new int[1];
		
		//Halt the Target
		assertTrue("ResetTarget " + MacraigorApiJni.ErrorText(), MacraigorApiJni.ResetHaltTarget());
		MacraigorApiJni.GetStatus();
		assertEquals("Target Should be halted", "Stopped",MacraigorApiJni.StatusText());
		
		//Setup Control Registers
		long[] control_register_value = new long[1];
		control_register_value[0] = 0x50078;
		assertTrue("Write Control Register " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteRegister("ctrl", control_register_value));
	
		//AHB register writes
		ahb_register_value[0] = 0x00040304;
		assertTrue("Write AHB Register" + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0x10000000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, ahb_register_value));

		ahb_register_value[0] = 0xFFFBFCFB;
		assertTrue("Write AHB Register" + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0x10000004L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, ahb_register_value));
		
		ahb_register_value[0] = 0xFFFFFFFF;
		assertTrue("Write AHB Register" + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0x10020004L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, ahb_register_value));

		//pause for 1s for bus settle
		try {
			// An interrupt during the settle pause is only printed; setup goes on with the next
			// clock write.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//Set SYSCLK
		int[] sysclk_value = new int[1];
		sysclk_value[0] = 0x07000E0F;
		assertTrue("Write SYSCLK " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0x10027000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, sysclk_value));	
		//pause for 1s for bus settle
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//Setup Peripheral clock
		int[] pclk_value = new int[1];
		pclk_value[0] = 0x03030B0F;
		assertTrue("Write PCLK " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0x1002701CL, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, pclk_value));

		//pause for 1s for bus settle
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//Setup CLK0 Data
		int[] clk0_value = new int[1];
		clk0_value[0] = 0x0000000a;
		assertTrue("Write CLK0 " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0x10027028L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, clk0_value));
		
		//Setup CS0
		int[] cs0_value = new int[1];
		cs0_value[0] = 0x00000F00;
		assertTrue("Write CLK0 " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0xDF001000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, cs0_value));

		//Setup SDRAM
		int[] sdram_value = new int[1];
		sdram_value[0] = 0x9212C300;
		assertTrue("Write SDRAM " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0xDF000000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, sdram_value));
		// The read back overwrites sdram_value and is not compared, so this only checks that the
		// access succeeds.
		assertTrue("Read SDRAM " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.ReadMemory(0xDF001000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						sdram_value));
		
		//Execute for Precharge cycles
		int[] precharge_value = new int[1];
		// precharge_value is never assigned, so the word written is 0, the default for a new int
		// array.
		assertTrue("Write Precharge " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(RAM_START, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, precharge_value));
		
		//Execute for Auto-Refresh cycles
		int[] autoRefresh_value = new int[1];
		autoRefresh_value[0] = 0xA212C300;
		assertTrue("Write autoRefresh " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0xDF000000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, autoRefresh_value));

		assertTrue("Read autoRefresh " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.ReadMemory(0xDF000000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						autoRefresh_value));

		// Nine reads from the SDRAM window, each overwriting autoRefresh_value; only the success
		// of each call is asserted, not the data read.
		for (int i=0; i < 9; i+=1)
		{
		assertTrue("autoRefresh Cmd " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.ReadMemory(RAM_START, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						autoRefresh_value));
		}//SDRAM_for 
		
		// Set Mode register
		int[] mode_value = new int[1];
		mode_value[0] = 0xB212C308;
		assertTrue("Write MODE register " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0xDF000000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, mode_value));
		
		assertTrue("Read autoRefresh " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.ReadMemory(0xDF000000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						mode_value));

		// Mode register Cmd
		int[] mode_reg_cmd = new int[1];
		// mode_reg_cmd is never assigned, so this writes 0; only the target address differs from
		// the precharge write.
		assertTrue("Write MODE reg cmd " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0xC0119800L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, mode_reg_cmd));
		
		// Set Mode register
		mode_value[0] = 0x8212C300;
		assertTrue("Write MODE register " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(0xDF000000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						false, mode_value));
		
		assertTrue("Read autoRefresh " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.ReadMemory(0xDF000000L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						mode_value));

		assertTrue("Read autoRefresh " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.ReadMemory(0xC0112420L, 
						MacraigorApiJni.DecodeAddressSpace("MMU-off"), 
						mode_value));
		
		// The first address past the range that RAMTest covers.
		assertTrue("SetRegisterBufferAddress" + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.SetRegisterBufferAddress(RAM_START + RAM_SIZE));		
	}// end SetupTarget
	
	
	
	@Test
	public void CpuRegistersTest() {		
		// The array sizes come from the register count the API reports, so the test adapts to the
		// selected core.
		String[] gp_register_names = 
				new String [MacraigorApiJni.GeneralPurposeRegisterListCount()];
		long[] register_list_expected = new long[gp_register_names.length];
		long[] register_actual = new long[gp_register_names.length];

		MacraigorApiJni.GetStatus();
		assertThat("CPU in CPU Register Test",MacraigorApiJni.StatusText(), is("Stopped") );

		//Initialize Register Lists, each register gets its own index
		for  (int i=0; i < gp_register_names.length; i +=1) {
			gp_register_names[i] = MacraigorApiJni.GeneralPurposeRegisterNameList(i);
			// Each register's expected value is its own index, so a shifted or swapped register
			// shows up as a mismatch.
			register_list_expected[i] = i;
		}	
		
		//Write the register list starting at the first register and read the list back.
		register_list_expected[0] = 0xdeadbeefL;
		// The whole expected list is written starting at the first register name, and register 0
		// gets 0xdeadbeef so it differs from its index.
		assertTrue("CPU Register Test, Write Registers " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteRegister(gp_register_names[0],register_list_expected) );
		assertTrue("CPU Register Test, Read Registers " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.ReadGeneralPurposeRegisters(register_actual) );		
		assertArrayEquals("CPU Register Test, Compare Register Values", 
						register_list_expected, register_actual );		
		// Same check as assertArrayEquals above, through Hamcrest.
		assertThat("CPU Register Test, Compare Register Values",
						register_actual, is(register_list_expected) );		
		
		//Check each value individually
		for (int i = 0; i < MacraigorApiJni.GeneralPurposeRegisterListCount(); i +=1) {
			// Comparing hex strings puts the register name and readable values into a failure
			// message.
			assertEquals("CPU Register Test : " + gp_register_names[i],
					UnsignedNumber.LongToHexString(register_list_expected[i]),
					UnsignedNumber.LongToHexString(register_actual[i]));
		}		
	}//end CpuRegistersTest
	
	
	
	@Test
	public void WriteThenReadMemory() {
		final long TEST_START_ADDRESS = RAM_START;
		final long TEST_SIZE = 100;
		byte[] write_array = new byte[(int) TEST_SIZE];
		byte[] read_array = new byte[(int) TEST_SIZE];
		
		MacraigorApiJni.GetStatus();
		assertThat("WriteThenReadMemory",MacraigorApiJni.StatusText(), is("Stopped") );
		
		//Fill Arrays
		for (int i = 0; i < write_array.length; i += 1) {
			// each byte holds its own index
			write_array[i] = (byte)i;
		}
		
		//RAM Test
		assertTrue("Write Memory " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.WriteMemory(TEST_START_ADDRESS,
											MacraigorApiJni.DecodeAddressSpace("MMU-off"),
											true, //USE_REGISTERS
											write_array) );
				
		assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.ReadMemory(TEST_START_ADDRESS,
											MacraigorApiJni.DecodeAddressSpace("MMU-off"),							 
											read_array));
		
		assertArrayEquals("RAM Test", write_array, read_array);
		assertThat("RAM Test", read_array, is(write_array)); //Same test as above

		//Compare each byte of the array individually
		for(int i=0; i < read_array.length; i+=1)
		{
			// Zero fill is on only while formatting this compare. If the assertion fails, the
			// reset below is skipped and zero fill stays on.
			UnsignedNumber.ZeroFill(true);
			assertThat("RAM Test at " + UnsignedNumber.LongToHexString(TEST_START_ADDRESS + i), 
						UnsignedNumber.ByteToHexString(read_array[i]), is( UnsignedNumber.ByteToHexString(write_array[i])));
			UnsignedNumber.ZeroFill(false);
		}//end compare
	}//end WriteThenReadMemory
	
	
	
	@Test
	public void RAMTest() {
		final int TEST_WIDTH_BYTES = 4;
		
		//See if the target is halted
		MacraigorApiJni.GetStatus();
		assertEquals("Target Should be halted", "Stopped",MacraigorApiJni.StatusText());
		
		// A width of 4 bytes over RAM_SIZE (0x1000 = 4096 bytes) tests 1024 words.
		assertTrue("RamTest " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.RAMTest(RAM_START,
										MacraigorApiJni.DecodeAddressSpace("MMU-off"),
										TEST_WIDTH_BYTES, RAM_SIZE));
	}//end RAMTest
	
	
	
	/**
	 * The 10 s timeout bounds the whole test, including both polling loops, which have no delay
	 * between polls.
	 */
	@Test(timeout = 10000)
	public void RunProgram() {
		//This combines upload, run, halt...
		
		final int space = MacraigorApiJni.DecodeAddressSpace("MMU-off");
		final String LOAD_IMAGE_FILENAME = "test.elf";
		
		// These addresses are tied to the layout of test.elf and must change together with that
		// image.
		final long BREAK_AT_MAIN_ADDRESS = 0x300080;
		final long BREAK_AT_EXIT_ADDRESS = 0x3001C8;
		final long VARIABLE_ADDRESS      = 0x300210;
		long StartAddress;
		long[] CurrentAddress = new long[1];
		long[] TestRegister = new long[1];
		int[]  BreakPointNumber = new int[1];
		boolean[] SWBreakPoint = new boolean[1];
		int RUN_LOOP_TIMEOUT = 1000;
		int time_out_counter_check;
		
		MacraigorApiJni.GetStatus();
		assertThat("Start of Run Program, Get Status",MacraigorApiJni.StatusText(), is("Stopped") );
		
		assertTrue("Download " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.DownloadImage(LOAD_IMAGE_FILENAME,
											  space, 
											  4));
		
		StartAddress = MacraigorApiJni.LoadImageStartsAt(LOAD_IMAGE_FILENAME);
		assertThat("Start Address for Run Program", StartAddress,
				is(not(-1L)) ); // returns -1 if it couldn't find an upload yet
		
		//Try Setting Breakpoint at main()
		assertTrue("Setting Breakpoint " + MacraigorApiJni.ErrorText() , 
				MacraigorApiJni.SetSoftwareBreakpoint(4,
					space, BREAK_AT_MAIN_ADDRESS) );

		//Set Hardware breakpoint at exit
		assertTrue("Set Hardware breakpoint" + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.SetHardwareBreakpoint(0, //Breakpoint 0 
													  BREAK_AT_EXIT_ADDRESS));		
		
		//RUN from start address
		assertTrue("Run from start address " + MacraigorApiJni.ErrorText() ,
				MacraigorApiJni.RunTargetFromAddress(StartAddress)) ;
		
		// Make sure the target stops again
		time_out_counter_check = RUN_LOOP_TIMEOUT;
		// do-while polls at least once, up to RUN_LOOP_TIMEOUT (1000) times.
		do { 
			MacraigorApiJni.GetStatus();
			time_out_counter_check -= 1;
		} while ((!MacraigorApiJni.StatusText().equals("Stopped")) &&
			     (time_out_counter_check > 0)) ;

		assertThat("Program RUN test never stopped ...", time_out_counter_check, is(not(0))) ;
		
		//Read breakpoint to confirm we broke at expected spot, and confirm we hit software 'breakpoint'
		MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(), CurrentAddress);
		System.out.print( "Processor stopped at Main : 0x" +  UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n" );
		assertTrue( "Program RUN missed software breakpoint at " + UnsignedNumber.LongToHexString(BREAK_AT_MAIN_ADDRESS),
		    MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0], BreakPointNumber, SWBreakPoint));
		// The 4 here is the same value passed first to SetSoftwareBreakpoint and
		// ClearSoftwareBreakpoint; change all three together.
		assertTrue( "Program RUN Did not hit proper breakpoint", (SWBreakPoint[0] == true) && (BreakPointNumber[0] == 4) );

		//Read a Register
		MacraigorApiJni.ReadRegister("R1", TestRegister);
		// R1 and the variable at VARIABLE_ADDRESS are expected to be 0 when stopped at main; this
		// depends on test.elf.
		assertThat("Program RUN register test", TestRegister[0], is(0L) );
		
		//Read a Variable
		int[] memory_value = new int[1];
		assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.ReadMemory(VARIABLE_ADDRESS,
						space, 
						memory_value));
		assertThat("variable test", memory_value[0], is( 0 )) ;
		
		//Clear the breakpoint in prep for single step and run
		MacraigorApiJni.ClearSoftwareBreakpoint(4);
		
		// Single step test
		//SingleStep
		long[] pc_cause_registers = new long[2];
		// SingleStep fills pc_cause_registers, and element 0 is checked as the new PC. One step
		// from the main breakpoint should land 4 bytes on, one 32-bit ARM instruction; for
		// example, 0x300080 steps to 0x300084.
		assertTrue("Single Step " + MacraigorApiJni.ErrorText(), 
				MacraigorApiJni.SingleStep(1, pc_cause_registers));
		
		//check for proper execution...check for single-step execution
		assertThat("Single Step stepped more than one opcode", pc_cause_registers[0],
				   is(CurrentAddress[0] + 4));
		
		// Run from current PC
		assertTrue("RunFromPC " + MacraigorApiJni.ErrorText() ,
				MacraigorApiJni.RunTargetFromPC() ) ;
		
		// Make sure the target stops again
		time_out_counter_check = RUN_LOOP_TIMEOUT;  
		do { 
			MacraigorApiJni.GetStatus();
			time_out_counter_check -= 1;
		} while ((!MacraigorApiJni.StatusText().equals("Stopped")) &&
			     (time_out_counter_check > 0)) ;

		assertThat("Program RUN test never stopped ...", time_out_counter_check, is(not(0)) );
		MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(), CurrentAddress);
	
		//Confirm we stopped at exit, not another software breakpoint as in single-step test
		assertTrue( "Program RUN missed software breakpoint at " + UnsignedNumber.LongToHexString(BREAK_AT_EXIT_ADDRESS),
		    MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0], BreakPointNumber, SWBreakPoint));
		assertTrue( "Program RUN Did not hit proper breakpoint",
					  (SWBreakPoint[0] == false) &&
			          (BreakPointNumber[0] == 0) );  //came from a hardware breakpoint.
	  
	    System.out.print( "Processor stopped at Exit : 0x" +  UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n" );
	    
		// Cleared so later runs of the same image do not stop at exit.
		MacraigorApiJni.ClearHardwareBreakpoint(0); //clear hardware breakpoint 0
		
	}// end RunProgram

	
	
}
