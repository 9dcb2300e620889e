/*
 * Robolectric tests of the PIN login on MainActivity. The server is either the local POS server
 * from startPos or one that answers fixed JSON. Each case waits for the asynchronous answer, then
 * checks the screen that opened, the toasts and the saved user role.
 */
package alreno.com.cayanhandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The PIN login against the POS message server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void theRightPinOpensTheTicketsWithTheUsersName() throws Exception {
        startPos();
        TicketsActivity tickets = login("1234", TicketsActivity.class);
        assertEquals("Alice", ((TextView) tickets.findViewById(R.id.userText)).getText().toString());
        assertEquals("Waiter", prefs().getString("userrole", ""));
    }

    @Test
    public void aWrongPinIsRefused() throws Exception {
        startPos();
        MainActivity main = loginWith("0000");
        // The answer arrives asynchronously, so the toast is polled with waitFor rather than
        // checked at once.
        waitFor("the answer", () -> toastIs("Wrong PIN"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", ((EditText) main.findViewById(R.id.pin)).getText().toString());
    }

    @Test
    public void anEmptyPinIsNotSent() {
        // No server is started here: a PIN of only spaces is refused before any request is made.
        loginWith("  ");
        assertTrue(toastIs("Please Insert a Pin"));
    }

    @Test
    public void aServerThatIsDownGivesAConnectionError() throws Exception {
        startPos();
        pos.stop();
        MainActivity main = loginWith("1234");
        // A server that is down yields two toasts, a connection error and a failed token fetch, so
        // the wait counts to two before either is checked.
        waitFor("the failure", () -> ShadowToast.shownToastCount() >= 2);
        assertTrue(ShadowToast.showedToast("Connection Error"));
        assertTrue(ShadowToast.showedToast("Access Token fetching is failed"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anAnswerWithoutATokenOrAUserEndsTheWait() throws Exception {
        // An empty object has no access_token, and the second answer has a token but an empty data
        // object; each refusal must also close the progress dialog.
        startOtherServer("{}");
        loginWith("1234");
        waitFor("the token refusal", () -> toastIs("Access Token could not be parsed") && !dialog().isShowing());
        startOtherServer("{\"access_token\":\"token\",\"data\":{}}");
        loginWith("1234");
        waitFor("the user refusal", () -> toastIs("User Log response could not be parsed") && !dialog().isShowing());
    }
}
