package alreno.com.cayanhandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standins.CardStandIns;

/** Pairing the card device, the card payment with receipt, tip and refund, and leaving. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends AppTest {

    private CardStandIns cards;
    private ServerSocket silentDevice;
    /**
     * The screen the current test opened, which helpers such as confirmReceipt and signReceipt
     * use.
     */
    private PaymentsActivity payments;
    /**
     * Holds the intent that started the receipt, so signReceipt can pass it back to receiveResult
     * with the result.
     */
    private Intent receipt;

    @Before
    public void start() throws Exception {
        startPos();
        prefs().edit().putString("merchantName", "Alreno Test").putString("merchantSiteID", "SITE01")
                .putString("merchantKey", "KEY-1234").putBoolean("isTipOK", true).putString("tipsList", "10||15")
                .putString("savedDeviceString", "127.0.0.1").commit();
        cards = CardStandIns.start(new String[]{"Alreno Test", "SITE01", "KEY-1234"},
                new String[]{"CED-0001", "************0026", "VISA", "100.00"});
    }

    @After
    public void stopCards() throws IOException {
        cards.stop();
        if (silentDevice != null) {
            silentDevice.close();
        }
    }

    /** Listens for a device at another address of this machine that takes each connection and closes it after this long, unanswered. */
    private String startSilentDevice(long closeAfterMillis) throws IOException {
        ServerSocket socket = new ServerSocket(8080, 50, InetAddress.getByName("127.0.0.3"));
        silentDevice = socket;
        Thread device = new Thread(() -> {
            while (!socket.isClosed()) {
                // try-with-resources closes each connection once the wait ends. With 0 the
                // connection is dropped at once, and a longer value keeps it open without any
                // answer.
                try (Socket connection = socket.accept()) {
                    Thread.sleep(closeAfterMillis);
                } catch (IOException | InterruptedException e) {
                    // closed at the end of the test
                }
            }
        });
        // Being a daemon, a thread still blocked in accept does not keep the test JVM alive.
        // Closing the socket in stopCards makes accept throw, and the loop ends.
        device.setDaemon(true);
        device.start();
        return "127.0.0.3";
    }

    /** Opens ticket 12 (27.00), types the amount and presses GO. */
    private void charge(int... keys) {
        payments = PaymentsTest.openTicket(1);
        press(payments, keys);
        press(payments, R.id.buttonGO);
    }

    private Dialog waitForDialog(String title) {
        // dialogShows matches text contained in any view of the latest dialog, so a title that is
        // only part of a longer text still counts.
        waitFor("the dialog " + title, () -> dialogShows(title));
        return dialog();
    }

    /** Opens the receipt of the approved card, chooses the tip at the given place (0: none), signs and confirms. */
    private DrawActivity confirmReceipt(int tipChoice) {
        // Clicking OK on the approval dialog starts the receipt for a result, and the test builds
        // that activity from the same intent.
        click(waitForDialog("APPROVED"), R.id.dialogButtonOK);
        receipt = shadowOf(payments).getNextStartedActivityForResult().intent;
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, receipt).setup().get();
        ((RadioGroup) draw.findViewById(R.id.tipGroup)).getChildAt(tipChoice).performClick();
        View pad = ((ViewGroup) draw.findViewById(R.id.signatureLayout)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down event followed by a move is the least the pad needs to count as signed, because
        // only a move marks it as not empty.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        draw.findViewById(R.id.confirmButton).performClick();
        return draw;
    }

    /** Confirms the receipt and hands its result back to the payment screen. */
    private void signReceipt(int tipChoice) {
        DrawActivity draw = confirmReceipt(tipChoice);
        // The receipt finishes only after an approved capture, so a declined capture makes this
        // wait time out.
        waitFor("the capture", draw::isFinishing);
        shadowOf(payments).receiveResult(receipt, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> onPos(String key) {
        return (List<Map<String, Object>>) pos.ticketState(1).get(key);
    }

    @Test
    public void aDeviceIsScannedPairedUnpairedAndFoundAgain() {
        // Without a saved device the screen opens unpaired, so pairing has to go through the scan
        // dialog.
        prefs().edit().remove("savedDeviceString").commit();
        payments = PaymentsTest.openTicket(1);
        TextView shown = payments.findViewById(R.id.deviceShow);
        assertTrue(shown.getText().toString().startsWith("Not Paired"));
        payments.findViewById(R.id.buttonDevices).performClick();
        Dialog devices = dialog();
        ((EditText) devices.findViewById(R.id.deviceIPAddress)).setText("127.0.0.1");
        click(devices, R.id.scanButton);
        ListView list = devices.findViewById(R.id.deviceList);
        waitFor("the device", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(list.getChildAt(0).isSelected());
        click(devices, R.id.okButton);
        assertEquals("Paired Device:\nCED-0001", shown.getText().toString());
        assertEquals("127.0.0.1", prefs().getString("savedDeviceString", null));

        // A second payment screen reads the saved address on opening and shows the device as
        // paired again.
        PaymentsActivity again = PaymentsTest.openTicket(1);
        assertEquals("Paired Device:\nCED-0001", text(again, R.id.deviceShow));
        again.findViewById(R.id.buttonDevices).performClick();
        click(dialog(), R.id.noneButton);
        assertTrue(text(again, R.id.deviceShow).startsWith("Not Paired"));
        assertEquals(null, prefs().getString("savedDeviceString", null));
    }

    @Test
    public void aFullPaymentWithATipIsCapturedRecordedAndClosesTheTicket() {
        // The balance button charges the whole 27.00. With the 10% choice the tip is 2.70 and the
        // capture is 29.70.
        charge(R.id.buttonBalance);
        signReceipt(1);
        Dialog approved = waitForDialog("Transaction Approved !");
        assertEquals("29.70 is withdrawed from:", text(approved, R.id.dialogMessage));
        assertEquals("************0026", text(approved, R.id.dialogCardNumber));
        assertEquals("Tip=2.7", onPos("calculations").get(1).get("name") + "=" + onPos("calculations").get(1).get("calculationAmount"));
        assertEquals("Credit Card=29.7", onPos("payments").get(0).get("paymentType") + "=" + onPos("payments").get(0).get("amount"));
        assertEquals(true, pos.ticketState(1).get("isClosed"));
        CardStandIns.Authorisation authorisation = cards.authorisations.values().iterator().next();
        // The device authorised only the 27.00, and the later capture raised it to 29.70 with the
        // tip.
        assertEquals("27.00|29.70", authorisation.amount + "|" + authorisation.captured);
        assertTrue(authorisation.captureToken != null);
        click(approved, R.id.dialogButton);
        assertTrue(payments.isFinishing());
    }

    @Test
    public void aPartPaymentReloadsTheTicketWithTheNewBalance() {
        // Paying 10 of 27.00 with no tip leaves 17.00, which appears once the ticket has been
        // reloaded.
        charge(R.id.buttonOne, R.id.buttonZero);
        signReceipt(0);
        click(waitForDialog("Transaction Approved !"), R.id.dialogButton);
        waitFor("the new balance", () -> text(payments, R.id.balanceAmount).equals("17.00"));
        assertEquals(false, pos.ticketState(1).get("isClosed"));
    }

    @Test
    public void aCaptureTheGatewayDeclinesKeepsTheReceiptOpen() throws Exception {
        cards.stop();
        // With 28.00 as the last value, the 27.00 authorisation still passes, but the 15% capture
        // of 31.05 is refused.
        cards = CardStandIns.start(new String[]{"Alreno Test", "SITE01", "KEY-1234"}, new String[]{"CED-0001", "************0026", "VISA", "28.00"});
        charge(R.id.buttonBalance);
        DrawActivity draw = confirmReceipt(2);
        waitFor("the refusal", () -> toastIs("Capture not approved: Insufficient Funds"));
        // The refusal path enables the confirm button again and does not finish the receipt, so
        // the customer can retry.
        assertTrue(!draw.isFinishing() && draw.findViewById(R.id.confirmButton).isEnabled());
    }

    @Test
    public void moreThanTheBalanceIsRefused() {
        // 30 is more than the 27.00 balance, so the screen refuses the charge before contacting
        // the device.
        charge(R.id.buttonThree, R.id.buttonZero);
        assertTrue(dialogShows("Big Amount"));
        assertTrue(cards.transactions.isEmpty());
    }

    @Test
    public void aDeclinedCardShowsItsReason() throws Exception {
        cards.stop();
        // With 5.00 as the last value a charge of 10 is declined, and its reason shows in the
        // dialog.
        cards = CardStandIns.start(new String[]{"Alreno Test", "SITE01", "KEY-1234"}, new String[]{"CED-0001", "************0026", "VISA", "5.00"});
        charge(R.id.buttonOne, R.id.buttonZero);
        Dialog declined = waitForDialog("DECLINED");
        assertTrue(text(declined, R.id.dialogResult).contains("Insufficient Funds"));
    }

    @Test
    public void cancelOnTheProcessingDialogCancelsAtTheDevice() {
        // The device waits 20 seconds for a card, so the cancel arrives while the transaction is
        // still open at the device.
        cards.cardDelayMillis = 20000;
        charge(R.id.buttonOne, R.id.buttonZero);
        Dialog processing = dialog();
        waitFor("the device", () -> cards.transactions.values().stream().anyMatch(t -> t.waitingForCard));
        click(processing, R.id.dialogButtonCancel);
        assertTrue(text(waitForDialog("POSCancelled"), R.id.dialogResult).contains("Transaction is declined"));
    }

    @Test
    public void aResponseTimeoutIsSettledByTheGatewaysReport() {
        cards.nextAnswer = CardStandIns.Answer.RESPONSE_TIMEOUT;
        charge(R.id.buttonOne, R.id.buttonZero);
        waitForDialog("checking the status of the transaction");
        // Advances the main looper's clock by 35 seconds without real waiting, so the delayed
        // status check runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        click(waitForDialog("APPROVED"), R.id.dialogButtonOK);
        String token = cards.transactions.values().iterator().next().token;
        // The token found by the status report becomes the transaction ID the receipt is started
        // with.
        assertEquals(token, shadowOf(payments).getNextStartedActivityForResult().intent.getStringExtra("transactionID"));
    }

    @Test
    public void aReportTheGatewayCannotGiveLeavesTheStatusUnchecked() {
        cards.nextAnswer = CardStandIns.Answer.RESPONSE_TIMEOUT;
        charge(R.id.buttonOne, R.id.buttonZero);
        waitForDialog("checking the status of the transaction");
        cards.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        waitForDialog("The status of the transaction could not be checked.");
    }

    @Test
    public void aGatewayTimeoutAsksToTryAgain() {
        cards.nextAnswer = CardStandIns.Answer.HTTP_504;
        charge(R.id.buttonOne, R.id.buttonZero);
        assertTrue(text(waitForDialog("GATEWAY TIMEOUT"), R.id.dialogResult).contains("Please try again"));
    }

    @Test
    public void anUnreachableDeviceIsAskedForItsAddress() {
        payments = PaymentsTest.openTicket(1);
        // Setting the field directly gives the open screen an address where nothing listens,
        // without changing the saved setting.
        ReflectionHelpers.setField(payments, "savedDeviceString", "127.0.0.2");
        press(payments, R.id.buttonOne, R.id.buttonZero, R.id.buttonGO);
        Dialog prompt = waitForDialog("Connection Error");
        EditText address = prompt.findViewById(R.id.dialogInput);
        // Text that is not an address leaves the prompt open, and only a valid address is saved
        // and used for the retry.
        address.setText("the device");
        click(prompt, R.id.dialogButton);
        assertTrue(prompt.isShowing());
        address.setText("127.0.0.1");
        click(prompt, R.id.dialogButton);
        assertEquals("127.0.0.1", prefs().getString("savedDeviceString", null));
        waitForDialog("APPROVED");
    }

    @Test
    public void aSilentDeviceIsGivenUpInSecondsAtTheStart() throws Exception {
        // The silent device would hold the connection for 15 seconds, so opening within 10 seconds
        // shows the screen gave up on it earlier.
        prefs().edit().putString("savedDeviceString", startSilentDevice(15000)).commit();
        long start = System.currentTimeMillis();
        payments = PaymentsTest.openTicket(1);
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertTrue(text(payments, R.id.deviceShow).startsWith("Not Paired"));
    }

    @Test
    public void aDeviceThatDropsTheTransactionIsReported() throws Exception {
        payments = PaymentsTest.openTicket(1);
        // A delay of 0 makes the device close each connection as soon as it accepts it, without
        // answering the transaction.
        ReflectionHelpers.setField(payments, "savedDeviceString", startSilentDevice(0));
        press(payments, R.id.buttonOne, R.id.buttonZero, R.id.buttonGO);
        assertEquals("The CED Device is not responding to transaction request.",
                text(waitForDialog("Connection Error"), R.id.dialogResult));
    }

    @Test
    public void theGatewayRefusesWrongMerchantCredentials() {
        // The wrong key is rejected before any transaction reaches the device.
        prefs().edit().putString("merchantKey", "WRONG").commit();
        charge(R.id.buttonOne, R.id.buttonZero);
        assertEquals("Invalid merchant name, site id or key", text(waitForDialog("Credentials"), R.id.dialogResult));
        assertTrue(cards.transactions.isEmpty());
    }

    /** Pays ticket 12 with a tip while the settings name a tip type the server does not know, then answers its prompt. */
    private void retryTheTipAs(int tipChoice, String tipType) {
        prefs().edit().putString("tipType", "Gratuity").commit();
        charge(R.id.buttonBalance);
        signReceipt(tipChoice);
        Dialog failed = waitForDialog("Tip Failed");
        // The prompt is filled with the tip type that failed, so the test checks it before
        // replacing it.
        assertEquals("Gratuity", text(failed, R.id.dialogInput));
        ((EditText) failed.findViewById(R.id.dialogInput)).setText(tipType);
        click(failed, R.id.dialogButtonOK);
    }

    @Test
    public void anUnknownTipTypeIsAskedForAgainAndRetried() {
        // Choice 2 is 15% of 27.00, which is 4.05. Retried as Tip it is recorded, and the new type
        // is saved.
        retryTheTipAs(2, "Tip");
        waitForDialog("Transaction Approved !");
        assertEquals("Tip=4.05", onPos("calculations").get(1).get("name") + "=" + onPos("calculations").get(1).get("calculationAmount"));
        assertEquals("Tip", prefs().getString("tipType", ""));
    }

    @Test
    public void theTipIsRefundedWhenTheRetryFailsToo() {
        // Bonus is also unknown, so the retry fails and the screen asks to settle the tip.
        retryTheTipAs(1, "Bonus");
        click(waitForDialog("Please settle the tip"), R.id.dialogButtonOK);
        CardStandIns.Authorisation authorisation = cards.authorisations.values().iterator().next();
        // The refund is made at the gateway in the background, so the test waits until a positive
        // refunded amount appears.
        waitFor("the refund", () -> authorisation.refunded.signum() > 0);
        // The 2.70 tip is returned from the 29.70 capture, and the ticket then records only the
        // 27.00 payment, with no tip calculation.
        assertEquals("29.70|2.70", authorisation.captured + "|" + authorisation.refunded);
        waitForDialog("Transaction Approved !");
        assertEquals("Credit Card=27.0", onPos("payments").get(0).get("paymentType") + "=" + onPos("payments").get(0).get("amount"));
        assertEquals(1, onPos("calculations").size());
        assertEquals(true, pos.ticketState(1).get("isClosed"));
    }

    @Test
    public void aTipRefundThatFailsLeavesTheWholeChargeOnTheTicket() {
        retryTheTipAs(1, "Bonus");
        Dialog settle = waitForDialog("Please settle the tip");
        cards.stop();
        click(settle, R.id.dialogButtonOK);
        assertEquals("29.70 is withdrawed from:", text(waitForDialog("Transaction Approved !"), R.id.dialogMessage));
        assertEquals("Credit Card=29.7", onPos("payments").get(0).get("paymentType") + "=" + onPos("payments").get(0).get("amount"));
    }

    @Test
    public void aLowBatteryWarnsAndClosesThePaymentScreen() {
        payments = PaymentsTest.openTicket(1);
        // A battery level of 5 is low enough to bring up the warning, and confirming it closes the
        // screen.
        payments.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5));
        click(waitForDialog("Battery level is lower than %10"), R.id.dialogButtonOK);
        assertTrue(payments.isFinishing());
    }

    @Test
    public void quitClosesThePaymentScreen() {
        payments = PaymentsTest.openTicket(1);
        press(payments, R.id.buttonQuit);
        assertTrue(payments.isFinishing());
    }
}
