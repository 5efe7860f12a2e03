package MacraigorApiPkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The API's own rules and error paths, each test with its own API instance. The board is one
 * for the life of the program, so each test leaves it reset-halted as the board tests expect.
 *
 */

public class MacraigorApiTest {

	MacraigorApi Api = new MacraigorApi();

	
	void Connect() {
		assertTrue(Api.SetConnection("UsbWiggler", "USB0", ""));
		assertTrue(Api.InitializeTarget(2, new String[] {"ARM926T"}));
	}

	
	@Test
	public void ConnectionAndCoreErrors() {
		assertFalse("Target call before any connection", Api.GetStatus());
		assertFalse(Api.SetConnection("UsbWiggler", "USB1", ""));
		assertTrue(Api.ErrorText(), Api.ErrorText().contains("USB1"));
		assertTrue(Api.SetConnection("UsbWiggler", "USB0", ""));
		assertFalse(Api.InitializeTarget(2, new String[] {"ARM7TDMI"}));
		assertTrue(Api.ErrorText(), Api.ErrorText().contains("ARM7TDMI"));
	}//end ConnectionAndCoreErrors

	
	@Test
	public void AddressSpaceImageAndBreakpointErrors() {
		Connect();
		assertEquals(-1, Api.DecodeAddressSpace("MMU-on"));
		assertFalse(Api.ReadMemory(0x300000L, Api.DecodeAddressSpace("MMU-on"), new int[1]));
		assertFalse(Api.DownloadImage("missing.elf", Api.DecodeAddressSpace("MMU-off"), 4));
		assertTrue(Api.ErrorText(), Api.ErrorText().contains("missing.elf"));
		assertEquals(-1L, Api.LoadImageStartsAt("missing.elf"));
		assertFalse(Api.BreakpointMatchesThisAddress(0x300080L, new int[1], new boolean[1]));
	}//end AddressSpaceImageAndBreakpointErrors

	
	@Test
	public void RunWithNoBreakpointStaysRunningUntilResetHalted() {
		Connect();
		// Memory that was never written holds no breakpoint.
		assertTrue(Api.RunTargetFromAddress(0x0L));
		Api.GetStatus();
		assertEquals("Running", Api.StatusText());
		assertTrue(Api.ResetHaltTarget());
		Api.GetStatus();
		assertEquals("Stopped", Api.StatusText());
	}//end RunWithNoBreakpointStaysRunningUntilResetHalted
}//end MacraigorApiTest
