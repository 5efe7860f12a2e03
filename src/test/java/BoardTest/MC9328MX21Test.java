package BoardTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs the seven board tests of the program under Surefire, one test a job.
 *
 */

@RunWith(Suite.class)
@SuiteClasses(MC9328MX21.class)
public class MC9328MX21Test {
}//end MC9328MX21Test
