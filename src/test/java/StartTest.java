/*
 * Starts the MIDlet with a fresh temporary home and checks that the Account form shows its six
 * fields with their default values and offers exactly the Log in and Exit commands.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The MIDlet starts in its host and shows the account form. */
public class StartTest {
    @Test
    public void startShowsTheAccountFormWithItsLabels() throws Exception {
        Phone phone = Phone.start(Phone.tempHome());
        phone.waitForTitle("Account");
        assertEquals(Arrays.asList("User ID=", "Password=", "null=Remember password=false", "Name=",
                "Server=http://127.0.0.1:8090/wv", "Version=1.0"), phone.lines());
        assertEquals(Arrays.asList("Log in", "Exit"), phone.commands());
    }
}
