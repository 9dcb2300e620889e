/*
 * Robolectric tests of DrawActivity, each built through open with tips turned on, two tip
 * percentages in the shared preferences, and card, transaction and an amount of 17.30 passed as
 * intent extras. The tests read the tip line and the receipt text, and check what happens when
 * confirm is pressed without a signature.
 */
package alreno.com.cayanhandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The receipt screen's own rules: receipt lines, the tip to the cent, and no capture unsigned. */
@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest extends AppTest {

    private DrawActivity open(boolean fullReceipt) {
        // The prefs are committed before the activity is built, so they are in place when setup
        // runs onCreate.
        prefs().edit().putBoolean("isTipOK", true).putString("tipsList", "10||15")
                .putBoolean("fullReceipt", fullReceipt).commit();
        Intent intent = new Intent(context(), DrawActivity.class)
                .putExtra("cardNumber", "************0026").putExtra("transactionID", "PA-1")
                .putExtra("dateTime", "2026-12-17").putExtra("AID", "A0000000031010")
                .putExtra("applicationLabel", "VISA CREDIT").putExtra("pinStatement", "PIN Verified")
                .putExtra("paymentType", "VISA").putExtra("amount", "17.30");
        return Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
    }

    @Test
    public void theTipIsAPercentageOfTheAmountToTheCent() {
        DrawActivity activity = open(false);
        RadioGroup tips = activity.findViewById(R.id.tipGroup);
        // "10||15" yields two percentages and the group holds three buttons in all; child 2 is the
        // 15% one: 15% of 17.30 is 2.595, shown as 2.60, for a total of 19.90.
        assertEquals(3, tips.getChildCount());
        assertEquals("Tip: 0.00\nTotal: 17.30", text(activity, R.id.tipText));
        tips.getChildAt(2).performClick();
        assertEquals("Tip: 2.60\nTotal: 19.90", text(activity, R.id.tipText));
    }

    @Test
    public void theFullReceiptAddsTheCardApplication() {
        // Both activities get the same extras, so only the fullReceipt pref decides whether the
        // AID line appears.
        assertFalse(text(open(false), R.id.receiptText).contains("A0000000031010"));
        String receipt = text(open(true), R.id.receiptText);
        assertTrue(receipt.contains("Card: ************0026") && receipt.contains("AID: A0000000031010")
                && receipt.contains("PIN Statement: PIN Verified"));
    }

    @Test
    public void anEmptySignatureIsRefused() {
        DrawActivity activity = open(false);
        activity.findViewById(R.id.confirmButton).performClick();
        assertTrue(toastIs("Please sign the receipt"));
        assertFalse(activity.isFinishing());
    }
}
