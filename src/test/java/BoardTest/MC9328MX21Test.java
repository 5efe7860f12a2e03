package BoardTest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs the seven board tests of the program under Surefire, one test a job, then checks what
 * SetupTarget leaves in the board's controllers.
 *
 */

@RunWith(Suite.class)
@SuiteClasses({MC9328MX21.class, MC9328MX21Test.SetupTargetRegisters.class})
public class MC9328MX21Test {

	public static class SetupTargetRegisters {

		@Test
		public void ChipSelectKeptBySdramSetup() throws Exception {
			MC9328MX21.setUpBeforeClass();
			MC9328MX21 board = new MC9328MX21();
			board.ConnectToTarget();
			board.SetupTarget();
			int[] cs0_value = new int[1];
			MC9328MX21.MacraigorApiJni.ReadMemory(0xDF001000L, 
					MC9328MX21.MacraigorApiJni.DecodeAddressSpace("MMU-off"), cs0_value);
			assertEquals(0x00000F00, cs0_value[0]);
			MC9328MX21.tearDownAfterClass();
		}//end ChipSelectKeptBySdramSetup
	}//end SetupTargetRegisters
}//end MC9328MX21Test
