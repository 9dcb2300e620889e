/*
 * Robolectric tests of SettingsActivity against the local POS server. The fetch button asks the
 * server for the configuration, which fills the spinners on the pager's tabs and enables the save
 * button. Save then checks the form, writes the shared preferences and opens MainActivity. Other
 * cases cover an incomplete form, a server that is down or answers something else, and the
 * warnings when the address or port changes after a fetch.
 */
package alreno.com.cayanhandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Fetching the server's configuration and saving the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    private SettingsActivity settings;

    @Before
    public void open() throws Exception {
        startPos();
        // These five prefs are blanked so the form starts with no earlier ticket type, terminal,
        // department, payment type or tip type.
        prefs().edit().putString("ticketType", "").putString("terminalName", "").putString("departmentName", "")
                .putString("paymentType", "").putString("tipType", "").commit();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private SettingsActivity fetch(SettingsActivity activity) {
        activity.findViewById(R.id.buttonServerOK).performClick();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The wait ends once the save button is enabled, the pager has its adapter and the ticket
        // type spinner has been given its items.
        waitFor("the tabs", () -> activity.findViewById(R.id.buttonOK).isEnabled() && pager.getAdapter() != null
                && pager.findViewById(R.id.ticketType) != null
                && ((Spinner) pager.findViewById(R.id.ticketType)).getAdapter() != null);
        return activity;
    }

    private <T extends android.view.View> T view(int tab, int id) {
        ViewPager pager = settings.findViewById(R.id.pager);
        // The pager builds a tab's views only when that tab is shown or near, so the tab is
        // switched to without animation and the view is waited for.
        pager.setCurrentItem(tab, false);
        waitFor("tab " + tab, () -> pager.findViewById(id) != null);
        return pager.findViewById(id);
    }

    private void fillEssentials() {
        ((EditText) view(0, R.id.merchantName)).setText("Alreno Test");
        ((EditText) view(0, R.id.merchantSiteID)).setText("SITE01");
        ((EditText) view(0, R.id.merchantKey)).setText("KEY-1234");
        ((EditText) view(1, R.id.paymentType)).setText("Credit Card");
    }

    private void save() {
        settings.findViewById(R.id.buttonOK).performClick();
    }

    @Test
    public void everyFetchedAndTypedFieldIsSavedAndShownAgain() {
        fetch(settings);
        Spinner terminals = view(1, R.id.terminalName);
        // The terminal spinner lists three entries, the first being "Server"; position 2 is picked
        // below and saved as "Handheld 2".
        assertEquals(3, terminals.getCount());
        assertEquals("Server", terminals.getItemAtPosition(0));
        fillEssentials();
        ((Spinner) view(1, R.id.ticketType)).setSelection(1);
        terminals.setSelection(2);
        ((Spinner) view(1, R.id.departmentName)).setSelection(1);
        ((Switch) view(1, R.id.fullReceipt)).setChecked(true);
        ((Switch) view(2, R.id.isTipOK)).setChecked(true);
        ((EditText) view(2, R.id.tipType)).setText("Tip");
        Button add = view(2, R.id.add_button);
        // Four adds disable the add button; after two removes, the first two tip fields are given
        // 10 and 15.
        for (int i = 0; i < 4; i++) {
            add.performClick();
        }
        assertFalse(add.isEnabled());
        view(2, R.id.remove_button).performClick();
        view(2, R.id.remove_button).performClick();
        TabTip.editTextList.get(0).setText("10");
        TabTip.editTextList.get(1).setText("15");
        save();
        waitFor("the login screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The tip fields are saved joined by "||", so 10 and 15 become "10||15".
        assertEquals("Delivery Ticket|Handheld 2|Bar|Credit Card|SITE01|10||15|Tip", String.join("|",
                prefs().getString("ticketType", ""), prefs().getString("terminalName", ""),
                prefs().getString("departmentName", ""), prefs().getString("paymentType", ""),
                prefs().getString("merchantSiteID", ""), prefs().getString("tipsList", ""), prefs().getString("tipType", "")));
        assertTrue(prefs().getBoolean("fullReceipt", false) && prefs().getBoolean("isTipOK", false));

        settings = fetch(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertEquals("Handheld 2", ((Spinner) view(1, R.id.terminalName)).getSelectedItem());
        assertEquals("Bar", ((Spinner) view(1, R.id.departmentName)).getSelectedItem());
        assertEquals("Delivery Ticket", ((Spinner) view(1, R.id.ticketType)).getSelectedItem());
        assertEquals("KEY-1234", ((EditText) view(0, R.id.merchantKey)).getText().toString());
        // Showing the tip tab makes it build its fields, and the two saved tips give two entries
        // in editTextList.
        view(2, R.id.tipsLayout);
        assertEquals(2, TabTip.editTextList.size());
    }

    @Test
    public void emptyFieldsAndAMissingTipTypeAreRefused() {
        fetch(settings);
        save();
        // Nothing has been typed yet, so save is refused with error #2.
        waitFor("the refusal", () -> toastIs("#2: Fill all the blanks in the form"));
        fillEssentials();
        ((Switch) view(2, R.id.isTipOK)).setChecked(true);
        // With tips on but no tip type the refusal is #3; a tip type plus an empty tip field
        // brings back #2.
        save();
        waitFor("the refusal", () -> toastIs("#3: Fill the tip type field or disable Tip System"));
        ((EditText) view(2, R.id.tipType)).setText("Tip");
        view(2, R.id.add_button).performClick();
        save();
        waitFor("the blank tip's refusal", () -> toastIs("#2: Fill all the blanks in the form"));
        // No refusal opens the login screen.
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void anUnreachableServerIsReported() {
        // The server is stopped before the fetch, and the fetch button must be usable again after
        // the error.
        pos.stop();
        settings.findViewById(R.id.buttonServerOK).performClick();
        waitFor("the error", () -> toastIs("Message Server Connection Error"));
        assertTrue(settings.findViewById(R.id.buttonServerOK).isEnabled());
    }

    @Test
    public void anAnswerThatIsNotTheConfigurationFreesTheFetchButton() throws Exception {
        startOtherServer("{}");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.buttonServerOK).performClick();
        // The fetch button is disabled while a fetch runs and must be enabled again even when the
        // answer is not a configuration.
        assertFalse(settings.findViewById(R.id.buttonServerOK).isEnabled());
        waitFor("the fetch button", () -> settings.findViewById(R.id.buttonServerOK).isEnabled() && !dialog().isShowing());
    }

    @Test
    public void changingTheAddressOrPortAfterAFetchAsksForANewFetch() {
        fetch(settings);
        // Clearing the IP after a fetch warns about the change, and accepting the warning disables
        // save until a new fetch.
        settings.findViewById(R.id.clearServerButton).performClick();
        assertEquals("", ((EditText) settings.findViewById(R.id.messageServerIP)).getText().toString());
        assertTrue(dialogShows("You are changing server IP"));
        click(dialog(), R.id.dialogButtonOK);
        assertFalse(settings.findViewById(R.id.buttonOK).isEnabled());
        ((EditText) settings.findViewById(R.id.messageServerIP)).setText("127.0.0.1");

        fetch(settings);
        ((EditText) settings.findViewById(R.id.messageServerPort)).setText("9001");
        assertTrue(dialogShows("You are changing server port"));
        click(dialog(), R.id.dialogButtonOK);
        assertFalse(dialog().isShowing());
        assertTrue(settings.findViewById(R.id.buttonServerOK).isEnabled());
    }
}
