/*
 * Robolectric tests of the password dialog opened by the settings button on MainActivity. The
 * right password starts SettingsActivity and closes the dialog, and a wrong one shows a toast and
 * starts nothing. Cancel closes the dialog without starting anything.
 */
package alreno.com.cayanhandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings open only behind the password the login screen compares with. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordTest extends AppTest {

    private MainActivity activity;

    @Before
    public void start() {
        // The server address and port are stored before the activity is built, so the login screen
        // starts with them set.
        prefs().edit().putString("messageServerIP", "127.0.0.1").putString("messageServerPort", "1").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dialog enterPassword(String password) {
        activity.findViewById(R.id.settingsButton).performClick();
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        return dialog;
    }

    @Test
    public void theRightPasswordOpensTheSettings() {
        Dialog dialog = enterPassword("<settings-password>");
        click(dialog, R.id.okButton);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        click(enterPassword("1234"), R.id.okButton);
        // getNextStartedActivity returns null when nothing was started, which is how a refusal is
        // checked.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(toastIs("Wrong Password"));
    }

    @Test
    public void cancelClosesTheDialog() {
        Dialog dialog = enterPassword("<settings-password>");
        click(dialog, R.id.cancelButton);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
