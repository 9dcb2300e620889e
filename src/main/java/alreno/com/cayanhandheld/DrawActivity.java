/*
 * Shows the approved pre-authorisation as a receipt, offers tip choices built from the saved
 * percentages, and records the customer's signature on a finger-drawn pad. On confirm, a signature
 * is required; then a SOAP Capture request is posted with the stored merchant credentials, the
 * transaction token and the amount plus tip. The XML reply is parsed for its approval status. If
 * it is approved, the total, the tip and the captured token are returned as the activity result
 * and the screen finishes. Otherwise a toast gives the reason and the confirm button is enabled
 * again.
 */
package alreno.com.cayanhandheld;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The receipt screen: shows the approved pre-authorisation, lets the customer choose a tip and
 * sign, then captures the pre-authorisation with the tip at the gateway and hands the result back
 * to PaymentsActivity.
 */
public class DrawActivity extends AppCompatActivity {

    /**
     * The transaction ID arrives in the intent, and it is sent back as the Token of the capture
     * request. The three merchant values come from the default shared preferences.
     */
    private String transactionID, merchantName, merchantSiteID, merchantKey;
    /**
     * The tip starts at zero, so a screen with no tip choices captures just the amount.
     */
    private BigDecimal amount, tipAmount = BigDecimal.ZERO;
    private TextView tipText;
    private SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);
        // Portrait is fixed, so the signature pad is not resized during a rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extras = getIntent().getExtras();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        merchantName = sharedPref.getString("merchantName", "");
        merchantSiteID = sharedPref.getString("merchantSiteID", "");
        merchantKey = sharedPref.getString("merchantKey", "");

        transactionID = extras.getString("transactionID");
        // The amount is rounded to cents here, so the tip arithmetic and the shown totals always
        // have two decimals; a missing or non-numeric extra makes onCreate throw.
        amount = new BigDecimal(extras.getString("amount")).setScale(2, RoundingMode.HALF_UP);

        StringBuilder receipt = new StringBuilder();
        receipt.append(String.format(Locale.US, "Amount: %s\nCard: %s\nCard Type: %s\nDate: %s\nTransaction ID: %s",
                amount.toPlainString(), extras.getString("cardNumber"), extras.getString("paymentType"),
                extras.getString("dateTime"), transactionID));
        // The card-application lines are added only when the full receipt setting is on.
        if (sharedPref.getBoolean("fullReceipt", false)) {
            receipt.append(String.format(Locale.US, "\nAID: %s\nApplication Label: %s\nPIN Statement: %s",
                    extras.getString("AID"), extras.getString("applicationLabel"), extras.getString("pinStatement")));
        }
        ((TextView) findViewById(R.id.receiptText)).setText(receipt.toString());

        tipText = findViewById(R.id.tipText);
        RadioGroup tipGroup = findViewById(R.id.tipGroup);
        String tipsList = sharedPref.getString("tipsList", "");
        // Tip choices appear only when tips are enabled and at least one percentage is saved;
        // otherwise both the group and the tip text are hidden.
        if (sharedPref.getBoolean("isTipOK", false) && !tipsList.isEmpty()) {
            addTipChoice(tipGroup, "No Tip", 0);
            // split takes a regular expression in which "|" is alternation, so the separator is
            // quoted to split on the literal pair: "10||15" gives "10" and "15", which become the
            // choices 10% and 15% after "No Tip". A part that is not a whole number makes parseInt
            // throw.
            for (String percent : tipsList.split(Pattern.quote("||"))) {
                addTipChoice(tipGroup, percent + "%", Integer.parseInt(percent));
            }
        } else {
            tipGroup.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);
        }

        // The pad is made in code and placed as the only child of the signature frame.
        signaturePad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signatureLayout)).addView(signaturePad);
    }

    /**
     * Each button recomputes the tip when clicked. The zero-percent button is checked at once and
     * its tip applied, so the tip and total text show before any click.
     */
    private void addTipChoice(RadioGroup tipGroup, String label, int percent) {
        RadioButton radioButton = new RadioButton(this);
        radioButton.setText(label);
        radioButton.setOnClickListener(v -> chooseTip(percent));
        tipGroup.addView(radioButton);
        if (percent == 0) {
            radioButton.setChecked(true);
            chooseTip(0);
        }
    }

    // The tip is the percentage of the amount, rounded to the cent
    private void chooseTip(int percent) {
        // For an amount of 27.00 at 10%, 27.00 × 10 = 270.00 and 270.00 / 100 = 2.70, for a total
        // of 29.70; at 15% it is 405.00 / 100 = 4.05.
        tipAmount = amount.multiply(BigDecimal.valueOf(percent)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        tipText.setText(String.format(Locale.US, "Tip: %s\nTotal: %s", tipAmount.toPlainString(), amount.add(tipAmount).toPlainString()));
    }

    public void clickClear(View view) {
        signaturePad.clear();
    }

    /**
     * An empty pad stops the confirm with a toast, before any network call.
     */
    public void clickConfirm(View view) {
        if (signaturePad.isEmpty()) {
            Toast.makeText(this, "Please sign the receipt", Toast.LENGTH_LONG).show();
            return;
        }
        // The clicked button stays disabled while the capture is pending, so it cannot be sent
        // twice. Each outcome except approval enables it again.
        view.setEnabled(false);
        // Fixed when confirm is pressed, so a later tip click cannot change the amount the reply
        // handler reports.
        final BigDecimal total = amount.add(tipAmount);
        // The capture asks the gateway for the total including the tip, using the
        // pre-authorisation's token.
        String captureRequest = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                "  <soap:Body>\n" +
                "    <Capture xmlns=\"http://schemas.merchantwarehouse.com/merchantware/v45/\">\n" +
                "         <Credentials>\n" +
                "           <MerchantName>" + merchantName + "</MerchantName>\n" +
                "           <MerchantSiteId>" + merchantSiteID + "</MerchantSiteId>\n" +
                "           <MerchantKey>" + merchantKey + "</MerchantKey>\n" +
                "         </Credentials>\n" +
                "         <Request>\n" +
                "           <Token>" + transactionID + "</Token>\n" +
                "           <Amount>" + total.toPlainString() + "</Amount>\n" +
                "         </Request>\n" +
                "      </Capture>\n" +
                "   </soap:Body>\n" +
                "</soap:Envelope>";
        // The reply and the error arrive on the main thread through the listener below, and both
        // handlers show toasts and change the view.
        AndroidNetworking.post("https://ps1.merchantware.net/Merchantware/ws/RetailTransaction/v45/Credit.asmx")
                .addStringBody(captureRequest)
                .setContentType("text/xml")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("captureResponse", response);
                        try {
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                    .parse(new InputSource(new StringReader(response)));
                            // If there is no ApprovalStatus element, item(0) returns null and the
                            // exception is caught below as a reply that could not be parsed.
                            String status = doc.getElementsByTagName("ApprovalStatus").item(0).getTextContent();
                            if (status.equals("APPROVED")) {
                                Intent data = new Intent();
                                // The amount returned is the total with the tip, not the
                                // pre-authorised amount, and both values are sent as doubles.
                                data.putExtra("amount", total.doubleValue());
                                data.putExtra("tipAmount", tipAmount.doubleValue());
                                data.putExtra("capturedToken", doc.getElementsByTagName("Token").item(0).getTextContent());
                                setResult(RESULT_OK, data);
                                finish();
                                return;
                            }
                            // The gateway's ErrorMessage is shown when there is one; otherwise the
                            // status itself is the reason.
                            String message = doc.getElementsByTagName("ErrorMessage").getLength() > 0
                                    ? doc.getElementsByTagName("ErrorMessage").item(0).getTextContent() : status;
                            Toast.makeText(DrawActivity.this, "Capture not approved: " + message, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(DrawActivity.this, "Capture response could not be parsed", Toast.LENGTH_LONG).show();
                        }
                        // Reached after a refusal or a parse failure, because approval returns
                        // before this line.
                        view.setEnabled(true);
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("captureError", "onError errorDetail : " + error.getErrorDetail());
                        Toast.makeText(DrawActivity.this, "Capture failed: " + error.getErrorDetail(), Toast.LENGTH_LONG).show();
                        view.setEnabled(true);
                    }
                });
    }

    /**
     * A pad the customer signs with a finger.
     */
    static class SignaturePad extends View {

        /**
         * One path collects every stroke until clear resets it.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Becomes false only when a finger moves, so a tap that makes just a down event still
         * counts as no signature.
         */
        private boolean empty = true;

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A down event starts a new stroke at the touch point without drawing a line from the
            // previous stroke's end.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
                empty = false;
            }
            invalidate();
            // Handling the down event is what makes the view receive the move events that follow.
            return true;
        }
    }
}
