package alreno.com.cayanhandheld;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import ly.count.android.sdk.Countly;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PaymentsActivity extends AppCompatActivity {
    /**
     * Rows handed to PaymentProductAdapter. getTicket clears and refills this same list in place
     * and then calls notifyDataSetChanged, so the adapter keeps its reference. Each map holds id,
     * name, quantity, price, portion, orderTags, states and calculatePrice as strings.
     */
    private ArrayList<HashMap<String, String>> orderList;
    private PaymentProductAdapter adapter;
    private GridLayoutManager layoutManager;
    private DrawerLayout dl;
    private ActivityManager activityManager;
    /**
     * Static so that the static calculate and backToTheFuture can write them. totalAmount shows
     * what may be charged, either the ticket balance or the capped cart total. remainingAmount
     * holds the amount typed or picked for this charge, and clickGO reads it as the charge.
     * onCreate removes their key listeners, so only the keypad and code change them.
     */
    public static EditText totalAmount, remainingAmount;
    private TextView tipView, ticketNO, entityName, balanceAmount, topTotalAmount, deviceShow, topTotalAmountText;
    /**
     * _amount is the amount text that payTerminalTicket posts to the ticket server. clickGO sets
     * it, onActivityResult replaces it with what DrawActivity returns, and an approved tip refund
     * lowers it. _lastRemainingAmount is the server balance after the last ticket payment, and
     * giveResult uses it to decide whether the screen closes.
     */
    private String _id, tipType, savedDeviceString, access_token, messageServerIP, messageServerPort, handTerminalID, paymentType, _entityName, _cardNumber, _pinStatement, _applicationLabel, _AID, _transactionID, _dateTime, _number, _lastRemainingAmount, _totalAmount, _amount, amount, paymentValueString;
    /**
     * Ticket balance text from the last getTicket. It is static and starts as null, so calculate,
     * backToTheFuture and the Balance key depend on one successful getTicket having run first.
     */
    private static String _remainingAmount;
    /**
     * Sent as TransactionType in the staging envelope, so every charge started from this screen is
     * created with this type.
     */
    public static final String PAYMENT_TYPE = "PREAUTH";
    /**
     * paymentValue is the charge as a number; clickGO sets it and payTerminalTicket parses it
     * again from _amount. failedTipAmount is the part of the tip that could not be added to the
     * ticket, worked out as the new tip total minus _oldTipAmount. refundTransaction takes it off
     * _amount once the card refund is approved.
     */
    private double _tipAmount, _oldTipAmount, paymentValue = 0, tipValue, newAmount, failedDiffAmount, failedTipAmount = 0, failedPayAmount = 0;
    /**
     * isPayment is set to 1 by clickGO. refundProcess is 1 while the fail dialog's refund branch
     * runs and goes back to 0 in its cancel and finish branches.
     */
    private int isPayment = 0, refundProcess = 0;
    /**
     * alertDialog is the single slot for this screen's dialogs: each maker dismisses what it
     * holds, sets it to null and stores the new dialog, so code that later dismisses alertDialog
     * reaches the newest one. batteryAlertDialog is kept apart so the low-battery warning does not
     * take that slot.
     */
    private AlertDialog alertDialog, batteryAlertDialog;
    private DeviceModel savedDevice;
    /**
     * isTipTransactionFailDialogGranted is set once the user has corrected the tip calculation
     * name in the fail dialog; a second tip failure then goes to tipFailed and the refund prompt
     * instead of asking again. isPaymentOK is written by InitiateTransaction and read in its
     * onPostExecute. mBatInfoReceiverRegistered tracks the receiver between onResume and onPause.
     */
    private boolean isPayTransactionFailDialogGranted = false, isTipTransactionFailDialogGranted = false, mBatInfoReceiverRegistered, tipFailed = false, payFailed = false, isPaymentOK;
    /**
     * transportKey comes from the staging reply and is sent to the device and in the timeout
     * status lookups. validationKey is read from the same reply and is only logged here.
     */
    private String validationKey, transportKey, newAmountString, tipValueString, failedDiffAmountString;
    private Context context;
    /**
     * Device list shared by every opening of the device dialog, so devices found by earlier scans
     * stay listed for as long as this activity lives.
     */
    DeviceAdapter deviceAdapter;
    ArrayList<DeviceModel> deviceModelArrayList;
    /**
     * Maps an order id to the amount chosen for that row and keeps insertion order. It is static,
     * so onCreate clears it. calculate sums its values and the X key empties it.
     */
    public static Map<String, Double> paymentCart = new LinkedHashMap<>();
    /**
     * Request code for DrawActivity. onActivityResult continues the payment only when the result
     * carries this code.
     */
    private static final int REQUEST_DRAW_ACTIVITY = 1;
    /**
     * _capturedToken comes back from DrawActivity and is the token the tip refund is made against.
     * _paymentType is the card type reported by the device or by the status lookup, and it is
     * passed on to the receipt.
     */
    private String _capturedToken, _paymentType, _cardHolderName;
    /**
     * Gateway credentials, loaded from preferences in onCreate and placed inside each SOAP
     * envelope.
     */
    public String _merchantName, _merchantSiteID, _merchantKey;
    /**
     * Static token from the approved device reply or from the status lookup. It is also copied
     * into _transactionID for the receipt.
     */
    public static String token;


    /**
     * Registered for ACTION_BATTERY_CHANGED, which is a sticky broadcast. The current level
     * therefore arrives as soon as onResume registers the receiver, and again on each change.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // The level extra is compared with limit exactly as delivered. When the extra is
            // absent the default 0 is below limit, so the warning shows.
            int level = intent.getIntExtra("level", 0);
            if (level < limit) {
                batteryDialogMaker();
            }

        }
    };
    /**
     * Threshold for the warning, also printed in its message. With 10, a level of 9 shows the
     * dialog and a level of 10 does not.
     */
    int limit = 10;

    /**
     * Shows the low-battery warning. Neither back nor an outside touch closes it, and its OK
     * closes the activity. A warning still on screen is dismissed first, so repeated battery
     * broadcasts leave one dialog rather than a stack.
     */
    public void batteryDialogMaker() {

        if (batteryAlertDialog != null) {
            if (batteryAlertDialog.isShowing()) {
                batteryAlertDialog.dismiss();
            }
        }
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_processing, null);

        alert.setView(dialogView);

        final TextView dialogTitle, dialogResult;
        dialogTitle = dialogView.findViewById(R.id.dialogTitle);
        dialogResult = dialogView.findViewById(R.id.dialogResult);
        final ImageView imageView = dialogView.findViewById(R.id.loadingImage);
        final Button dialogButtonOK = dialogView.findViewById(R.id.dialogButtonOK);
        final Button dialogButtonCancel = dialogView.findViewById(R.id.dialogButtonCancel);
        // The title and spinner are hidden so the dialog shows only the message.
        dialogTitle.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        dialogResult.setText("Battery level is lower than %" + limit + ".\nPlease charge the device while you are using AlreNo !");

        // Finishing here ends the payment screen, so a payment cannot be continued from this
        // warning.
        dialogButtonOK.setOnClickListener(v -> {
            batteryAlertDialog.dismiss();
            finish();

        });

        batteryAlertDialog = alert.show();
        batteryAlertDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Sets up the window, the drawer, the order list and its tap handling, reads the settings and
     * checks the saved card device. It then shows the loading dialog and starts
     * loadTerminalTicket. A NullPointerException anywhere in the try block, such as from an Intent
     * without extras, is only logged, and the ticket is not loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        // Locking to portrait stops a rotation from recreating the activity, which would run
        // onCreate again and restart the ticket load.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        alertDialog = null;

        Window window = getWindow();
        // Allowing everything on the main thread lets blocking network calls run on the UI thread
        // instead of throwing NetworkOnMainThreadException. This covers the OkHttp status calls
        // here and in the device dialog, and the synchronous gateway lookups in
        // InitiateTransaction.onPostExecute.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.alreNoRedDark));
        }
        // The screen stays on while this activity is visible, so it does not sleep during a card
        // interaction.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Client shared by every AndroidNetworking request in this class, so initialize must run
        // before the first post. The timeouts are 100000 seconds, so a slow ticket server or
        // gateway call waits for its reply rather than failing early.
        final OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(100000, TimeUnit.SECONDS)
                .readTimeout(100000, TimeUnit.SECONDS)
                .writeTimeout(100000, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        dl = findViewById(R.id.drawerLayout);
        // isMenuIcon is true while a toolbar tap is driving the drawer, which tells the drawer
        // listener not to animate the icon itself. isSliding marks that a drag has already
        // animated it. Both are wrapped so that the lambdas and the anonymous listener can change
        // them.
        final AtomicBoolean isMenuIcon = new AtomicBoolean(false);
        final int[] isSliding = {0};
        final RelativeLayout layout = findViewById(R.id.toolbar);
        final ImageView menu_icon = findViewById(R.id.menu_icon);

        // Matches the icon's starting rotation to the drawer's current state.
        if ((dl.isDrawerOpen(Gravity.START))) {
            Animation openAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_open);
            openAnimation.setFillAfter(true);
            menu_icon.startAnimation(openAnimation);
        } else {
            Animation closeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_close);
            closeAnimation.setFillAfter(true);
            menu_icon.startAnimation(closeAnimation);
        }

        // The icon animates at once, and the drawer moves 100 ms later through the drawer view's
        // message queue.
        layout.setOnClickListener(v -> {
            isMenuIcon.set(true);
            if (dl.isDrawerOpen(Gravity.START)) {
                Animation closeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_close);
                closeAnimation.setFillAfter(true);
                menu_icon.startAnimation(closeAnimation);
                dl.postDelayed(() -> dl.closeDrawer(Gravity.START), 100);
            } else {
                Animation openAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_open);
                openAnimation.setFillAfter(true);
                menu_icon.startAnimation(openAnimation);
                dl.postDelayed(() -> dl.openDrawer(Gravity.START), 100);
            }
        });

        dl.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Once the drawer settles in either position, tap and drag tracking reset for the
                // next gesture.
                isMenuIcon.set(false);
                isSliding[0] = 0;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isMenuIcon.set(false);
                isSliding[0] = 0;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

                // Handles a drag that the toolbar did not start. The first non-idle state animates
                // the icon toward the other position, and isSliding stops later state changes in
                // the same gesture from animating it again.
                if (!isMenuIcon.get() && isSliding[0] == 0) {
                    if (newState != DrawerLayout.STATE_IDLE) {
                        if (dl.isDrawerOpen(Gravity.START)) {
                            Animation closeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_close);
                            closeAnimation.setFillAfter(true);
                            menu_icon.startAnimation(closeAnimation);
                        } else {
                            Animation openAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_open);
                            openAnimation.setFillAfter(true);
                            menu_icon.startAnimation(openAnimation);
                        }
                        isSliding[0] = 1;
                    }
                }
                // When that drag comes to rest, the icon is set from where the drawer actually
                // ended. This covers a drag that is let go back where it began.
                if (isSliding[0] == 1 && newState == DrawerLayout.STATE_IDLE && !isMenuIcon.get()) {
                    if (dl.isDrawerOpen(Gravity.START)) {
                        Animation openAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_open);
                        openAnimation.setFillAfter(true);
                        menu_icon.startAnimation(openAnimation);
                    } else {
                        Animation closeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_close);
                        closeAnimation.setFillAfter(true);
                        menu_icon.startAnimation(closeAnimation);
                    }
                }
            }
        });

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        totalAmount = findViewById(R.id.totalAmount);
        remainingAmount = findViewById(R.id.remainingAmount);
        tipView = findViewById(R.id.tipView);
        ticketNO = findViewById(R.id.ticketNO);
        entityName = findViewById(R.id.entityName);
        balanceAmount = findViewById(R.id.balanceAmount);
        topTotalAmount = findViewById(R.id.topTotalAmount);
        topTotalAmountText = findViewById(R.id.topTotalAmountText);
        deviceShow = findViewById(R.id.deviceShow);

        // ordersView is declared further down, with the other fields.
        ordersView = findViewById(R.id.productList);
        orderList = new ArrayList<>();
        adapter = new PaymentProductAdapter(this, orderList);
        adapter.setHasStableIds(true);
        ordersView.setAdapter(adapter);
        // One column, so the grid behaves as a plain list.
        layoutManager = new GridLayoutManager(this, 1);
        ordersView.setLayoutManager(layoutManager);
        ordersView.setHasFixedSize(true);
        // The cart is static and would otherwise keep amounts left by an earlier instance of this
        // screen.
        paymentCart.clear();

        // Each tap on a row adds one more part of its quantity to the cart, and the tap after the
        // last part takes the row out. With quantity "2", the first tap shows "2 (1)" and puts
        // half the row total in the cart. The second shows "2 (2)" with the full total. The third
        // restores "2 ", deselects the row and removes it; "2 " splits into one piece, so the next
        // tap starts at (1) again.
        adapter.setItemClickListener(view -> {
            PaymentProductAdapter.TicketViewHolder holder;
            View selectedView;
            // A tap on the name view carries the row view in its tag, and the row view's own tag
            // holds the view holder. Other taps come from the row view directly.
            if (view.getId() != R.id.name) {
                selectedView = view;
                holder = (PaymentProductAdapter.TicketViewHolder) view.getTag();
            } else {
                selectedView = (View) view.getTag();
                holder = (PaymentProductAdapter.TicketViewHolder) selectedView.getTag();
            }

            final String[] quantityExploded = holder.quantity.getText().toString().split(" ");
            if (quantityExploded.length > 1) {

                // The number in brackets plus one is the part being added. With quantity "1.5" the
                // ceiling is 2, so a third tap removes the row.
                int tempIndex = Integer.parseInt(quantityExploded[1].replace("(", "").replace(")", "")) + 1;
                if (tempIndex > Math.ceil(Double.parseDouble(quantityExploded[0]))) {
                    // Rows whose calculatePrice is not "true" still change their text and
                    // selection, but they never enter the cart.
                    if (holder.calculatePrice.getText().toString().equals("true")) {
                        paymentCart.remove(holder.orderID.getText().toString());
                        calculate();
                    }

                    holder.quantity.setText(String.format("%s ", quantityExploded[0]));
                    selectedView.setSelected(false);
                } else {
                    double theMajorPrice = PaymentProductAdapter.rowTotal(holder.price);
                    double pricePiece = theMajorPrice / Double.valueOf(quantityExploded[0]);
                    // The unit price times the number of parts, capped at the row total, so the
                    // last part of a fractional quantity charges exactly the whole row. With a row
                    // total of 9.00 and quantity 1.5, the first part is 6.00, then min(12.00,
                    // 9.00) gives 9.00.
                    pricePiece = Math.min(pricePiece * tempIndex, theMajorPrice);

                    if (holder.calculatePrice.getText().toString().equals("true")) {
                        paymentCart.put(holder.orderID.getText().toString(), pricePiece);
                        calculate();
                    }

                    holder.quantity.setText(String.format(Locale.US, "%s (%d)", quantityExploded[0], tempIndex));
                    selectedView.setSelected(true);
                }
            } else {
                holder.quantity.setText(String.format("%s (1)", quantityExploded[0]));
                selectedView.setSelected(true);
                double pricePiece = PaymentProductAdapter.rowTotal(holder.price);
                // Capped at the row total so that a quantity under one does not raise the price.
                // Quantity 0.5 with a total of 4.00 gives min(8.00, 4.00) = 4.00.
                pricePiece = Math.min(pricePiece / Double.valueOf(quantityExploded[0]), pricePiece);

                if (holder.calculatePrice.getText().toString().equals("true")) {
                    paymentCart.put(holder.orderID.getText().toString(), pricePiece);
                    calculate();
                }
            }

            // When the last row leaves the cart, the fields go back to the full balance with
            // nothing entered.
            if (paymentCart.size() == 0) {
                backToTheFuture();
            }
        });

        try {
            // If getExtras() returns null this throws, and control lands in the
            // NullPointerException catch at the end of onCreate.
            _id = getIntent().getExtras().getString("id");

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Defaults apply when a setting was never saved. savedDeviceString defaults to null,
            // which means no device is paired.
            handTerminalID = sharedPref.getString("handTerminalID", "N/A");
            messageServerIP = sharedPref.getString("messageServerIP", "demo-server.example");
            messageServerPort = sharedPref.getString("messageServerPort", "9000");
            paymentType = sharedPref.getString("paymentType", "");
            access_token = sharedPref.getString("access_token", "");
            tipType = sharedPref.getString("tipType", "");
            savedDeviceString = sharedPref.getString("savedDeviceString", null);
            _merchantName = sharedPref.getString("merchantName", "");
            _merchantSiteID = sharedPref.getString("merchantSiteID", "");
            _merchantKey = sharedPref.getString("merchantKey", "");

            // With no key listener, only the keypad buttons and code can change these fields.
            totalAmount.setKeyListener(null);
            remainingAmount.setKeyListener(null);

            // context is kept for ContextCompat colour lookups inside the network callbacks and
            // for system services in InitiateTransaction.
            context = this;

            deviceModelArrayList = new ArrayList<DeviceModel>();
            deviceAdapter = new DeviceAdapter(PaymentsActivity.this, deviceModelArrayList);

            // The saved device is queried synchronously with 5-second timeouts and a pool that
            // keeps no idle connections, so each status check opens a fresh connection.
            if (savedDeviceString != null) {
                Log.e("savedDeviceString", savedDeviceString);
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                        .build();

                Request statusRequest = new Request.Builder()
                        .url("http://" + savedDeviceString + ":8080/v1/pos?Action=Status&Format=JSON")
                        .build();

                Response response;
                String statusResponseString = "";

                try {
                    response = client.newCall(statusRequest).execute();

                    statusResponseString = response.body().string();
                    Log.e("StatusResponse", response.toString());
                    Log.e("StatusResponse", statusResponseString);
                } catch (java.net.ConnectException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Log.e("StatusResponseFinally", "true");
                    // The finally block parses whatever was read. When the call failed the text is
                    // still "", the JSONObject constructor throws, and the device is treated as
                    // not paired.
                    try {
                        JSONObject jsonObject = new JSONObject(statusResponseString);

                        // Only a Status of "Online" keeps the pairing; the device's serial number
                        // is then shown in green.
                        if (jsonObject.getString("Status").equals("Online")) {
                            Log.e("StatusResponseFinally", jsonObject.toString());
                            final String serialNumber = jsonObject.getString("SerialNumber");
                            savedDevice = new DeviceModel(serialNumber, savedDeviceString);
                            deviceShow.setText(String.format("Paired Device:\n%s", serialNumber));
                            deviceShow.setTextColor(Color.parseColor("#008000"));
                        } else {
                            savedDevice = null;
                            savedDeviceString = null;
                            deviceShow.setText("Not Paired\nANY Device !\nPlease pair a device");
                            deviceShow.setTextColor(Color.parseColor("#a50011"));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        savedDevice = null;
                        savedDeviceString = null;
                        deviceShow.setText("Not Paired\nANY Device !\nPlease pair a device");
                        deviceShow.setTextColor(Color.parseColor("#a50011"));
                    }
                }
            } else {
                savedDevice = null;
                savedDeviceString = null;
                deviceShow.setText("Not Paired\nANY Device !\nPlease pair a device");
                deviceShow.setTextColor(Color.parseColor("#a50011"));
            }


            // The loading dialog stays in alertDialog until getTicket dismisses it, or until an
            // error path closes the activity.
            loadingDialogMaker();
            loadTerminalTicket(false);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly sessions follow the activity's start and stop.
        Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
    }

    @Override
    protected void onResume() {
        // Registered in onResume and removed in onPause. The flag keeps register and unregister
        // paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (!mBatInfoReceiverRegistered) {
            //I am using the battery manager as a trigger
            registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mBatInfoReceiverRegistered = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Have the receiver unregister itself
        if (mBatInfoReceiverRegistered) {
            unregisterReceiver(mBatInfoReceiver);
            mBatInfoReceiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * Puts up the non-cancellable spinner dialog used while network calls run. The layout's image
     * must be a LayerDrawable whose first layer is a RotateDrawable, or the casts below throw
     * ClassCastException.
     */
    private void loadingDialogMaker() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        alertDialog = null;
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_loading, null);

        alert.setView(dialogView);

        final ImageView imageView = dialogView.findViewById(R.id.loadingImage);

        LayerDrawable layerDrawable = (LayerDrawable) imageView.getDrawable();

        RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.getDrawable(0);

        // Animating the drawable's level from 0 to 10000 sweeps the RotateDrawable through its
        // whole rotation range once every 3.6 seconds, restarting without end.
        ObjectAnimator anim = ObjectAnimator.ofInt(rotateDrawable, "level", 0, 10000);
        anim.setDuration(3600);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.RESTART);
        anim.start();

        alertDialog = alert.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Writes the cart total into both amount fields, rounded half-up to two places and capped at
     * the ticket balance. Cart values 4.50 and 3.25 make 7.75, and with a balance of 6.00 both
     * fields show 6.00. An empty cart leaves tempValue at 0 and shows 0.00.
     */
    public static void calculate() {
        Log.e("paymentcart", paymentCart.toString());
        double totalCartAmount = 0;
        double tempValue = 0;

        for (String key : paymentCart.keySet()) {
            totalCartAmount += paymentCart.get(key);
            // Only the rounding of the final running total survives the loop, so the result is the
            // rounded sum rather than a sum of rounded items.
            tempValue = new BigDecimal(totalCartAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
        // _remainingAmount must already be set by getTicket, because Double.valueOf throws on
        // null.
        if (tempValue > Double.valueOf(_remainingAmount)) {
            tempValue = Double.valueOf(_remainingAmount);
        }
        String tempStr = String.format(Locale.US, "%.2f", tempValue);
        totalAmount.setText(tempStr);
        remainingAmount.setText(tempStr);
    }

    /**
     * Shows the full ticket balance as the chargeable total and clears the entered amount. It
     * needs _remainingAmount from getTicket.
     */
    public static void backToTheFuture() {
        final String balanceStr = String.format(Locale.US, "%.2f", Double.parseDouble(_remainingAmount));
        totalAmount.setText(balanceStr);
        remainingAmount.setText("");
    }

    /**
     * Builds the general status dialog. loading shows the spinner. singleButton shows OK, which
     * closes the dialog and then runs, in this order, finishOK (close the screen), reloadOK
     * (reload the ticket) and closeOK (close the ticket and run the after-tip payment chain).
     * cancelButton shows a Cancel button that sends the device its cancel request.
     */
    public void processDialogMaker(String title, String message, boolean loading, boolean singleButton, boolean finishOK, boolean reloadOK, boolean closeOK, boolean cancelButton) {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        alertDialog = null;
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_processing, null);

        alert.setView(dialogView);

        final TextView dialogTitle, dialogResult;
        dialogTitle = dialogView.findViewById(R.id.dialogTitle);
        dialogResult = dialogView.findViewById(R.id.dialogResult);
        final ImageView imageView = dialogView.findViewById(R.id.loadingImage);
        final Button dialogButtonOK = dialogView.findViewById(R.id.dialogButtonOK);
        final Button dialogButtonCancel = dialogView.findViewById(R.id.dialogButtonCancel);

        final Space spacer = dialogView.findViewById(R.id.spacer);
        final Space spacer2 = dialogView.findViewById(R.id.spacer2);
        final Space spacer3 = dialogView.findViewById(R.id.spacer3);

        // spacer3 separates the two buttons and shows only when both OK and Cancel are visible.
        // This branch and the OK branch below set it the same way.
        if (cancelButton) {
            dialogButtonCancel.setVisibility(View.VISIBLE);
            if (singleButton) {
                spacer3.setVisibility(View.VISIBLE);
            } else {
                spacer3.setVisibility(View.GONE);
            }

            // Cancel sends the device cancel request through CancelTransaction. It does not
            // dismiss this dialog itself.
            dialogButtonCancel.setOnClickListener(v -> {
                new CancelTransaction().execute();
            });

        }
        dialogTitle.setText(title);
        dialogResult.setText(message);
        if (loading) {
            imageView.setVisibility(View.VISIBLE);

            LayerDrawable layerDrawable = (LayerDrawable) imageView.getDrawable();

            RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.getDrawable(0);


            ObjectAnimator anim = ObjectAnimator.ofInt(rotateDrawable, "level", 0, 10000);
            anim.setDuration(3600);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.setRepeatMode(ObjectAnimator.RESTART);
            anim.start();
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (singleButton) {
            dialogButtonOK.setVisibility(View.VISIBLE);
            if (cancelButton) {
                spacer3.setVisibility(View.VISIBLE);
            } else {
                spacer3.setVisibility(View.GONE);
            }
            // The slot is emptied before the follow-up runs, so the next dialog maker starts from
            // an empty slot.
            dialogButtonOK.setOnClickListener(v -> {
                alertDialog.dismiss();
                alertDialog = null;
                if (finishOK) {
                    finish();
                }
                if (reloadOK) {
                    loadingDialogMaker();
                    loadTerminalTicket(false);
                }
                if (closeOK) {
                    loadingDialogMaker();
                    // closeTerminalTicket(true) leads through postTicketRefreshMessage to
                    // loadTerminalTicket(true) and getTicket, which then calls payTerminalTicket.
                    closeTerminalTicket(true);
                }
            });
        } else {
            dialogButtonOK.setVisibility(View.GONE);
        }

        alertDialog = alert.show();

        alertDialog.setCanceledOnTouchOutside(false);


    }

    /**
     * Entry point for a layout onClick attribute, which needs a method that takes a View.
     */
    public void _clickDeviceList(View v) {
        clickDeviceList();
    }

    /**
     * Device picker dialog. Scan checks a typed address and adds the answering device to the
     * shared list. None forgets the pairing. OK checks the selected device again and saves it only
     * if it reports Online. The picker replaces whatever alertDialog held, including the
     * processing dialog when clickGO sends the user here, and choosing a device does not resume
     * that payment.
     */
    public void clickDeviceList() {
        final int[] selectedItem = {-1};
        if (this.alertDialog != null) {
            if (this.alertDialog.isShowing()) {
                this.alertDialog.dismiss();
            }
        }
        this.alertDialog = null;
        final AlertDialog.Builder terminalAlert = new AlertDialog.Builder(this);
        terminalAlert.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogViewForTerminal = inflater.inflate(R.layout.dialog_device_list, null);

        terminalAlert.setView(dialogViewForTerminal);

        final TextView deviceResultText = dialogViewForTerminal.findViewById(R.id.deviceResultText);
        final EditText deviceIPAddress = dialogViewForTerminal.findViewById(R.id.deviceIPAddress);
        final Button scanButton = dialogViewForTerminal.findViewById(R.id.scanButton);
        final Button okButton = dialogViewForTerminal.findViewById(R.id.okButton);
        final Button noneButton = dialogViewForTerminal.findViewById(R.id.noneButton);
        final ListView deviceList = dialogViewForTerminal.findViewById(R.id.deviceList);
        final ProgressBar listProgress = dialogViewForTerminal.findViewById(R.id.deviceListProgressBar);

        deviceList.setAdapter(deviceAdapter);

        // Each tap flips the tapped row's selection. selectedItem ends as that row's position, or
        // -1 when the tap cleared it.
        deviceList.setOnItemClickListener((parent, view, position, id) -> {

            view.setSelected(!view.isSelected());
            Log.e("isSelected", String.valueOf(view.isSelected()));
            if (view.isSelected()) {
                selectedItem[0] = position;
            } else {
                selectedItem[0] = -1;
            }
            Log.e("selectedItem", String.valueOf(selectedItem[0]));

        });

        this.alertDialog = terminalAlert.show();
        this.alertDialog.setCanceledOnTouchOutside(false);

        scanButton.setOnClickListener(v -> {
            // Nothing is sent unless text was typed and it passes isValidIPAddress; the list is
            // made visible either way.
            if (deviceIPAddress.length() > 0) {

                final String ipString = deviceIPAddress.getText().toString();
                if (isValidIPAddress(ipString)) {
                    listProgress.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.GONE);
                    // Scan is disabled and OK hidden while the status call runs, so neither can be
                    // pressed in the middle of a request.
                    scanButton.setEnabled(false);
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(5, TimeUnit.SECONDS)
                            .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                            .build();

                    Request statusRequest = new Request.Builder()
                            .url("http://" + ipString + ":8080/v1/pos?Action=Status&Format=JSON")
                            .build();

                    Response response;
                    String statusResponseString = "";

                    try {
                        response = client.newCall(statusRequest).execute();

                        statusResponseString = response.body().string();
                        Log.e("StatusResponse", response.toString());
                        Log.e("StatusResponse", statusResponseString);
                    } catch (ConnectException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        Log.e("StatusResponseFinally", "true");
                        try {
                            // Any JSON reply with a SerialNumber adds the device, whatever its
                            // Status; Online is checked only when OK is pressed. A failed call
                            // leaves the text "", so the constructor throws and the controls are
                            // restored at once.
                            JSONObject jsonObject = new JSONObject(statusResponseString);
                            Log.e("StatusResponseFinally", jsonObject.toString());
                            final String serialNumber = jsonObject.getString("SerialNumber");
                            DeviceModel model = new DeviceModel(serialNumber, ipString);
                            deviceAdapter.addDevice(model);
                            // On success the controls come back after 500 ms.
                            new Handler().postDelayed(() -> {
                                listProgress.setVisibility(View.GONE);
                                okButton.setVisibility(View.VISIBLE);
                                scanButton.setEnabled(true);
                            }, 500);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listProgress.setVisibility(View.GONE);
                            okButton.setVisibility(View.VISIBLE);
                            scanButton.setEnabled(true);
                        }
                    }
                }

            }
            deviceList.setVisibility(View.VISIBLE);
        });
        noneButton.setOnClickListener(v -> {
            savedDeviceString = null;
            savedDevice = null;
            deviceShow.setText("Not Paired\nANY Device !\nPlease pair a device");
            deviceShow.setTextColor(Color.parseColor("#a50011"));
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            // In SharedPreferences, storing null for a key removes it. The next onCreate therefore
            // reads the null default and shows the device as not paired. commit writes before
            // returning.
            editor.putString("savedDeviceString", null);
            editor.commit();
            this.alertDialog.dismiss();
        });
        okButton.setOnClickListener(v -> {
            // Without a selection, OK does nothing and the dialog stays open.
            if (selectedItem[0] != -1) {
                final DeviceModel model = deviceAdapter.getItem(selectedItem[0]);
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                        .build();

                Request statusRequest = new Request.Builder()
                        .url("http://" + model.getDeviceIPAddress() + ":8080/v1/pos?Action=Status&Format=JSON")
                        .build();

                Response response;
                String statusResponseString = "";

                try {
                    response = client.newCall(statusRequest).execute();

                    statusResponseString = response.body().string();
                    Log.e("StatusResponse", response.toString());
                    Log.e("StatusResponse", statusResponseString);
                } catch (java.net.ConnectException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Log.e("StatusResponseFinally", "true");
                    try {
                        // The chosen device is asked for its status again at the moment of
                        // pairing.
                        JSONObject jsonObject = new JSONObject(statusResponseString);

                        Log.e("StatusResponseFinally", jsonObject.toString());
                        if (jsonObject.getString("Status").equals("Online")) {
                            savedDevice = model;
                            savedDeviceString = savedDevice.getDeviceIPAddress();
                            deviceShow.setText(String.format("Paired Device:\n%s", savedDevice.getDeviceSerial()));
                            deviceShow.setTextColor(Color.parseColor("#008000"));
                            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("savedDeviceString", savedDeviceString);
                            editor.commit();
                        } else {
                            savedDevice = null;
                            savedDeviceString = null;
                            deviceShow.setText("Not Paired\nANY Device !\nPlease pair a device");
                            deviceShow.setTextColor(Color.parseColor("#a50011"));
                            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("savedDeviceString", null);
                            editor.commit();
                        }

                        // The dialog closes only after a JSON reply. If the device cannot be
                        // reached, the constructor throws and the dialog stays open for another
                        // choice.
                        this.alertDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Failure dialog whose OK runs one recovery for each true flag, in the order tip, pay, refund,
     * cancel, finish. Each branch opens the loading dialog, which dismisses this one. tip and pay
     * prefill the input with tipType or paymentType so a wrong server-side name can be corrected.
     */
    public void transactionFailDialogMaker(String title, String message, boolean tip, boolean pay, boolean refund, boolean loadingTicket, boolean cancel, boolean finish) {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        alertDialog = null;
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_fail_prompt, null);

        alert.setView(dialogView);

        final TextView dialogTitle, dialogResult;
        dialogTitle = dialogView.findViewById(R.id.dialogTitle);
        dialogResult = dialogView.findViewById(R.id.dialogResult);
        final EditText dialogInput = dialogView.findViewById(R.id.dialogInput);
        final Button dialogButtonOK = dialogView.findViewById(R.id.dialogButtonOK);
        dialogTitle.setText(title);
        dialogResult.setText(message);
        if (tip) {
            dialogInput.setText(tipType);
        } else if (pay) {
            dialogInput.setText(paymentType);
        } else {
            dialogInput.setVisibility(View.GONE);
        }
        // This second check is what sets the input's visibility. refund, loadingTicket, cancel and
        // finish hide it, and with every flag false it is shown, empty.
        if (refund == true || loadingTicket == true || cancel == true || finish == true) {
            dialogInput.setVisibility(View.GONE);
        } else {
            dialogInput.setVisibility(View.VISIBLE);
        }

        dialogButtonOK.setOnClickListener(v -> {
            String editedText = dialogInput.getText().toString().trim();
            // The corrected calculation name is saved and the same tip total is sent again.
            // Because the granted flag is now set, a second failure goes to tipFailed.
            if (tip) {
                isTipTransactionFailDialogGranted = true;
                loadingDialogMaker();
                tipType = editedText;
                Log.e("_tipAmount", _tipAmount + " - " + _oldTipAmount + " - " + failedTipAmount);
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("tipType", tipType);
                editor.commit();
                addCalculationToTerminalTicket(_tipAmount);
            }
            // _amount is normalised to two decimals, so "25.5" becomes "25.50". newAmountString
            // keeps that text for the cancel branch, and the payment is retried under the
            // corrected payment type.
            if (pay) {
                isPayTransactionFailDialogGranted = true;
                loadingDialogMaker();
                paymentType = editedText;
                newAmount = Double.parseDouble(_amount);
                newAmountString = String.format(Locale.US, "%.2f", newAmount);
                Log.e("_oldAmount", newAmount + " ");
                _amount = newAmountString;
                Log.e("_newAmount", _amount + " - " + amount);
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("paymentType", paymentType);
                editor.commit();
                payTerminalTicket();
            }
            // refundTransaction refunds the tip on the card and then calls payTerminalTicket
            // itself.
            if (refund) {
                refundProcess = 1;
                loadingDialogMaker();
                new refundTransaction().execute();
            }
            // Retries the ticket payment with the amount the pay branch last stored in
            // newAmountString.
            if (cancel) {
                loadingDialogMaker();
                refundProcess = 0;
                isTipTransactionFailDialogGranted = false;
                _amount = newAmountString;
                payTerminalTicket();
            }
            // Clears every failure and amount field before reloading the ticket, so the next GO
            // starts from zeroed state.
            if (finish) {
                loadingDialogMaker();
                refundProcess = 0;
                isPayTransactionFailDialogGranted = false;
                newAmount = 0;
                _tipAmount = 0;
                failedDiffAmount = 0;
                failedTipAmount = 0;
                failedPayAmount = 0;
                failedDiffAmountString = "";
                tipFailed = false;
                payFailed = false;
                amount = "";
                _amount = "";
                loadTerminalTicket(false);
            }
        });

        alertDialog = alert.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Keypad handler that edits remainingAmount as text; it also handles the X, All, Split and
     * Balance keys. Zero or dot on an empty field gives "0.", and a second dot is ignored, so the
     * text stays one parseable decimal number.
     */
    public void clickNumbers(View view) {
        if (view.getId() == R.id.buttonOne) {
            remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 1));
        }
        if (view.getId() == R.id.buttonTwo) {
            remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 2));
        }
        if (view.getId() == R.id.buttonThree) {
            remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 3));
        }
        if (view.getId() == R.id.buttonFour) {
            remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 4));
        }
        if (view.getId() == R.id.buttonFive) {
            remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 5));
        }
        if (view.getId() == R.id.buttonSix) {
            remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 6));
        }
        if (view.getId() == R.id.buttonSeven) {
            remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 7));
        }
        if (view.getId() == R.id.buttonEight) {
            remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 8));
        }
        if (view.getId() == R.id.buttonNine) {
            remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 9));
        }
        if (view.getId() == R.id.buttonZero) {
            if (remainingAmount.getText().toString().length() == 0) {
                remainingAmount.setText("0.");
            } else {
                remainingAmount.setText(String.format(Locale.US, "%s%d", remainingAmount.getText().toString(), 0));
            }
        }
        if (view.getId() == R.id.buttonDot) {
            final String temp = remainingAmount.getText().toString();
            if (temp.length() == 0) {
                remainingAmount.setText("0.");
            } else if (!temp.contains(".")) {
                remainingAmount.setText(String.format("%s.", remainingAmount.getText().toString()));
            }
        }
        // X empties the cart and clears the brackets and selection on the rows currently laid out.
        // A row that is not laid out gives a null view, and the NullPointerException catch skips
        // it.
        if (view.getId() == R.id.buttonX) {
            remainingAmount.setText("");
            final String tempAmount = totalAmount.getText().toString();
            paymentCart.clear();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                try {
                    final View view2 = layoutManager.findViewByPosition(i);
                    final PaymentProductAdapter.TicketViewHolder holder = (PaymentProductAdapter.TicketViewHolder) view2.getTag();
                    view2.setSelected(false);
                    final String[] quantityExploded = holder.quantity.getText().toString().split(" ");

                    holder.quantity.setText(String.format("%s ", quantityExploded[0]));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            backToTheFuture();
            // tempAmount was read before backToTheFuture ran, so totalAmount ends with the text it
            // had when X was pressed, reformatted to two places.
            final String tempStr = String.format(Locale.US, "%.2f", Double.parseDouble(tempAmount));

            totalAmount.setText(tempStr);
            remainingAmount.setText("");
        }
        if (view.getId() == R.id.buttonAll) {
            // All copies the shown total into the amount to charge.
            remainingAmount.setText(totalAmount.getText());
        }
        // Split treats the entered number as a count of equal shares. A total of 100.00 with an
        // entry of 3 gives 33.333..., rounded half-up to 33.33 in both fields. Requiring a
        // positive entry keeps the division from running on zero.
        if (view.getId() == R.id.buttonSplit) {
            if (remainingAmount.getText().length() > 0 && Double.parseDouble(remainingAmount.getText().toString()) > 0) {
                double result = Double.parseDouble(totalAmount.getText().toString()) / Double.parseDouble(remainingAmount.getText().toString());
                final double temp = new BigDecimal(result).setScale(2, RoundingMode.HALF_UP).doubleValue();
                final String totalAmountStr = String.format(Locale.US, "%.2f", temp);
                final String remainingAmountStr = String.format(Locale.US, "%.2f", temp);
                totalAmount.setText(totalAmountStr);
                remainingAmount.setText(remainingAmountStr);
            }

        }
        // Balance puts the ticket balance from the last getTicket into both fields.
        if (view.getId() == R.id.buttonBalance) {
            final String totalAmountStr = String.format(Locale.US, "%.2f", Double.parseDouble(_remainingAmount));
            final String remainingAmountStr = String.format(Locale.US, "%.2f", Double.parseDouble(_remainingAmount));
            totalAmount.setText(totalAmountStr);
            remainingAmount.setText(remainingAmountStr);
        }
    }

    /**
     * Starts a charge for the entered amount. The text is rounded half-up to two places and
     * written back. An amount above the shown total raises a warning and clears the entry.
     * Otherwise the amount is stored, the processing dialog with Cancel goes up, and staging
     * starts if a device is paired; if not, the device picker opens.
     */
    public void clickGO(View view) {

        if (remainingAmount.getText().toString().length() > 0) {
            double result = Double.parseDouble(remainingAmount.getText().toString());
            if (result > 0) {
                final double temp = new BigDecimal(result).setScale(2, RoundingMode.HALF_UP).doubleValue();
                final String tempStr = String.format(Locale.US, "%.2f", temp);
                remainingAmount.setText(tempStr);
                final double pay = Double.parseDouble(tempStr);
                if (pay > 0) {
                    isPayment = 1;
                    // Compared with totalAmount as shown, which is either the balance or the
                    // capped cart total.
                    if (pay > Double.parseDouble(totalAmount.getText().toString())) {
                        remainingAmount.setText("");

                        processDialogMaker("Big Amount", "Please check the amount, It must not be greater than balance", false, true, false, false, false, false);

                        alertDialog.setIcon(R.drawable.baseline_warning_24);
                    } else {
                        // paymentValue keeps the unrounded number, while paymentValueString and
                        // _amount carry the two-place text sent to the gateway and to the ticket
                        // server.
                        paymentValue = result;
                        paymentValueString = String.format(Locale.US, "%.2f", paymentValue);
                        tipValue = paymentValue - 1;
                        tipValueString = String.format(Locale.US, "%.2f", tipValue);
                        _amount = paymentValueString;

                        // The last flag adds Cancel, so the device transaction can be cancelled
                        // while this dialog waits.
                        processDialogMaker("Payment Process", "Handling Payment Processes", true, false, false, false, false, true);

                        alertDialog.setIcon(R.drawable.baseline_bluetooth_searching_24);
                        if (savedDeviceString != null && savedDevice != null) {
                            goOnSaleThingsTransactionStep();
                        } else {
                            clickDeviceList();
                        }
                    }
                }
            }
        }
    }

    /**
     * stageTransaction posts asynchronously, so this returns at once and the charge continues in
     * its callbacks.
     */
    private void goOnSaleThingsTransactionStep() {
        new stageTransaction().execute();
    }

    /**
     * Accepts text only when the looked-up address prints back as exactly the same text. A
     * hostname is looked up, and the resolved address's text differs from the input, so it fails.
     * An unknown name throws UnknownHostException and also returns false.
     */
    private boolean isValidIPAddress(String ip) {
        final InetAddress inetAddress;
        //return value
        boolean returnValue;
        //initialize
        returnValue = true;
        try {
            inetAddress = Inet4Address.getByName(ip);
            returnValue = inetAddress.getHostAddress().equals(ip);
        } catch (UnknownHostException e) {
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Hands the card details of the approved charge to DrawActivity. Its result comes back in
     * onActivityResult, which adds any tip and posts the payment to the ticket.
     */
    private void receiptOpener() {
        final Intent intent = new Intent(getApplicationContext(), DrawActivity.class);
        intent.putExtra("cardNumber", _cardNumber);
        intent.putExtra("transactionID", _transactionID);
        intent.putExtra("dateTime", _dateTime);
        intent.putExtra("AID", _AID);
        intent.putExtra("applicationLabel", _applicationLabel);
        intent.putExtra("pinStatement", _pinStatement);
        intent.putExtra("paymentType", _paymentType);
        intent.putExtra("amount", _amount);


        startActivityForResult(intent, REQUEST_DRAW_ACTIVITY);
    }

    /**
     * The order list view. It is set up in onCreate, and the X key reads its rows through
     * layoutManager.
     */
    private RecyclerView ordersView;

    /**
     * Parses XML text into a DOM tree with entity references left unexpanded. Any failure is
     * logged and null is returned, so callers have to handle a null document.
     */
    private static Document convertStringToXMLDocument(String xmlString) {
        //Parser that produces DOM object trees from XML content
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        //Do not expand entity references from the response
        factory.setExpandEntityReferences(false);

        //API to obtain DOM Document instance
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();

            //Parse the content to Document object
            Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
            return doc;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Binds the ticket to this terminal on the ticket server, then loads it with getTicket,
     * passing afterTip through. On a network error the activity closes if a dialog is showing.
     */
    private void loadTerminalTicket(boolean afterTip) {
        try {
            // The terminal id and ticket id are pasted into the GraphQL text as string literals.
            String param = "mutation m{ticket:loadTerminalTicket(" +
                    "terminalId:\"" + handTerminalID + "\"," +
                    "ticketId:\"" + _id + "\")" +
                    "{id,states{state,stateName}}}";

            Log.e("loadTerminalTicketParam", param);
            JSONObject jsonObjectRequestParams = new JSONObject();
            jsonObjectRequestParams.put("query", param);
            AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                    .addJSONObjectBody(jsonObjectRequestParams).addHeaders("Authorization", "Bearer " + access_token)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                        Log.d("", "--> Response Time : " + timeTakenInMillis);
                        Log.d("", "--> Received : " + bytesReceived);
                    })
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {

                            Log.e("loadTerminalTResponse", String.valueOf(response));

                            // The binding reply is logged but not checked, so any successful HTTP
                            // reply moves on to getTicket.
                            getTicket(afterTip);

                        }

                        @Override
                        public void onError(ANError error) {
                            Map<String, String> segmentation = new HashMap<String, String>();
                            segmentation.put("action", "androidnetworking");
                            segmentation.put("reduce", "+" + error.getErrorBody());
                            segmentation.put("desc", "+" + error.getErrorDetail());
                            // Each network failure is recorded as a Countly event named after the
                            // call, carrying the error body and detail.
                            Countly.sharedInstance().recordEvent("loadTerminalTicket", segmentation, 1);
                            Log.e("loadTerminalTicketError", String.valueOf(error));
                            Log.e("loadTerminalTicketError", "onError errorCode : " + error.getErrorCode());
                            Log.e("loadTerminalTicketError", "onError errorBody : " + error.getErrorBody());
                            Log.e("loadTerminalTicketError", "onError errorDetail : " + error.getErrorDetail());
                            if (alertDialog != null) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                    finish();
                                }
                            }

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the ticket, rebuilds the order rows and writes the totals panel. Take a total of
     * 58.00, a tip of 5.00, one other calculation of 3.00 and a balance of 20.00. The panel reads
     * Ticket Total 50.00, the calculation 3.00, Sub Total 53.00, Tip 5.00, Grand Total 58.00,
     * Charged 38.00 and Balance 20.00. With afterTip it goes on to payTerminalTicket; otherwise it
     * closes the loading dialog.
     */
    private void getTicket(boolean afterTip) {
        try {
            String param = "query q{ticket:getTicket(id:" + _id + "){" +
                    "id,uid,type,number,note,date," +
                    "calculations{name,calculationAmount}," +
                    "entities{name,type,id,typeId}," +
                    "totalAmount,remainingAmount," +
                    "orders{" +
                    "id,uid,name,productId,quantity,portion,price,priceTag,date,lastUpdateDate,number,user," +
                    "calculatePrice,decreaseInventory,increaseInventory,locked,disablePortionSelection," +
                    "tags{tagName,tag,price,quantity,rate,userId}," +
                    "states{state,stateName,stateValue}},tags{tagName,tag},states{stateName,state}}}";

            JSONObject jsonObjectRequestParams = new JSONObject();
            jsonObjectRequestParams.put("query", param);

            AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                    .addJSONObjectBody(jsonObjectRequestParams).addHeaders("Authorization", "Bearer " + access_token)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                        Log.d("", "--> Response Time : " + timeTakenInMillis);
                        Log.d("", "--> Received : " + bytesReceived);
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {


                            JSONArray getTicketEntities, getTicketOrders, getTicketCalculations;
                            try {
                                JSONObject getTicketData = response.getJSONObject("data");
                                JSONObject getTicketObject = getTicketData.getJSONObject("ticket");
                                getTicketEntities = getTicketObject.getJSONArray("entities");
                                getTicketOrders = getTicketObject.getJSONArray("orders");
                                getTicketCalculations = getTicketObject.getJSONArray("calculations");
                                ArrayList<HashMap<String, String>> calculationTotals = new ArrayList<HashMap<String, String>>();

                                double tipAmount = 0, calculationAmount = 0, subTotalAmount;
                                for (int c = 0; c < getTicketCalculations.length(); c++) {
                                    final HashMap<String, String> map = new HashMap<String, String>();
                                    JSONObject calcObject = getTicketCalculations.getJSONObject(c);
                                    // Calculations whose name equals the tipType setting are
                                    // summed as tip. All others are summed and kept by name for
                                    // the panel.
                                    if (calcObject.getString("name").equals(tipType)) {
                                        tipAmount += Double.parseDouble(calcObject.getString("calculationAmount"));
                                    } else {
                                        calculationAmount += Double.parseDouble(calcObject.getString("calculationAmount"));
                                        map.put("name", calcObject.getString("name"));
                                        map.put("calculationAmount", calcObject.getString("calculationAmount"));
                                        calculationTotals.add(map);
                                    }

                                }

                                final String formattedTip = String.format(Locale.US, "%.2f", tipAmount);
                                final String formattedCalculation = String.format(Locale.US, "%.2f", calculationAmount);

                                try {

                                    // The first entity's name is shown. A ticket without entities
                                    // makes getJSONObject throw, and the name is left empty.
                                    JSONObject getTicketEntitiesParser = getTicketEntities.getJSONObject(0);

                                    _entityName = getTicketEntitiesParser.getString("name");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    _entityName = "";
                                }

                                _id = getTicketObject.getString("id");
                                _number = getTicketObject.getString("number");
                                _totalAmount = getTicketObject.getString("totalAmount");
                                // Sets the static balance that calculate, backToTheFuture and the
                                // Balance key rely on.
                                _remainingAmount = getTicketObject.getString("remainingAmount");
                                _tipAmount = tipAmount;
                                orderList.clear();
                                for (int a = 0; a < getTicketOrders.length(); a++) {
                                    JSONObject getTicketJSON = getTicketOrders.getJSONObject(a);

                                    final String id = getTicketJSON.getString("id");
                                    final String name = getTicketJSON.getString("name");
                                    final String quantity = getTicketJSON.getString("quantity");
                                    final String price = getTicketJSON.getString("price");
                                    // A JSON null portion is stored as a Java null.
                                    final String portion = getTicketJSON.isNull("portion") ? null : getTicketJSON.getString("portion");
                                    final String orderTags = getTicketJSON.getString("tags");
                                    final boolean calculatePrice = getTicketJSON.getBoolean("calculatePrice");

                                    // Tags are read as text and parsed again into an array. Each
                                    // tag keeps only its tag, price and quantity.
                                    JSONArray tagsJSONArray = new JSONArray(orderTags);
                                    ArrayList<HashMap<String, String>> tagList = new ArrayList<HashMap<String, String>>();

                                    for (int aa = 0; aa < tagsJSONArray.length(); aa++) {

                                        JSONObject tagsJSON = tagsJSONArray.getJSONObject(aa);
                                        final HashMap<String, String> map = new HashMap<String, String>();
                                        final String tagName = tagsJSON.getString("tag");
                                        final String tagPrice = tagsJSON.getString("price");
                                        final String tagQuantity = tagsJSON.getString("quantity");

                                        map.put("tag", tagName);
                                        map.put("price", tagPrice);
                                        map.put("quantity", tagQuantity);

                                        tagList.add(map);
                                    }

                                    StringBuilder stateS = new StringBuilder();
                                    JSONArray stateJSONArray = getTicketJSON.getJSONArray("states");


                                    for (int s = 0; s < stateJSONArray.length(); s++) {
                                        JSONObject stateJSON = stateJSONArray.getJSONObject(s);

                                        // Only states named GStatus are collected, each preceded
                                        // by a space, so the stored text begins with a space
                                        // whenever any is present.
                                        if (stateJSON.getString("stateName").equals("GStatus")) {
                                            stateS.append(" ");
                                            stateS.append(stateJSON.getString("state"));
                                        }
                                    }

                                    String stateString = stateS.toString();
                                    StringBuilder orderTagsString = new StringBuilder();

                                    if (tagList.size() > 0) {
                                        for (int ss = 0; ss < tagList.size(); ss++) {
                                            if (ss > 0) {
                                                orderTagsString.append(",");
                                            }
                                            final HashMap<String, String> map = tagList.get(ss);
                                            Log.e("tagList", map.toString());
                                            // Tags are joined as quantity|tag|price with commas
                                            // between them, giving for example
                                            // "1|Extra|0.50,2|Large|1.00".
                                            orderTagsString.append(map.get("quantity")).append("|").append(map.get("tag")).append("|").append(map.get("price"));
                                        }
                                    }
                                    final HashMap<String, String> map = new HashMap<String, String>();

                                    map.put("id", id);
                                    map.put("name", name);
                                    map.put("quantity", quantity);
                                    map.put("price", price);
                                    map.put("portion", portion);
                                    map.put("orderTags", orderTagsString.toString());
                                    map.put("states", stateString);
                                    map.put("calculatePrice", String.valueOf(calculatePrice));
                                    orderList.add(map);

                                }
                                adapter.notifyDataSetChanged();

                                topTotalAmountText.setText("");
                                topTotalAmount.setText("");

                                SpannableStringBuilder picTotal = new SpannableStringBuilder(), amountTotal = new SpannableStringBuilder();
                                double remainingAmountValue, totalAmountValue;
                                int grandTotalControl = 0;
                                String remainingAmountStr, subTotalResult = null;


                                remainingAmountStr = _remainingAmount;
                                totalAmountValue = Double.parseDouble(_totalAmount);
                                remainingAmountValue = Double.parseDouble(_remainingAmount);

                                subTotalAmount = Double.parseDouble(formattedTip);
                                // The ticket total is the server total minus the tip and the other
                                // calculations. The sub total adds the other calculations back,
                                // and the charged amount is the total minus the balance.
                                final String ticketTotalResult = String.format(Locale.US, "%.2f", (totalAmountValue - subTotalAmount - Double.parseDouble(formattedCalculation)));
                                subTotalResult = String.format(Locale.US, "%.2f", Double.parseDouble(ticketTotalResult) + Double.parseDouble(formattedCalculation));
                                final String chargedResult = String.format(Locale.US, "%.2f", (totalAmountValue - remainingAmountValue));


                                // grandTotalControl becomes 1 once Ticket Total is written and 2
                                // once any other calculation is listed. The tip section adds Sub
                                // Total only in the second case.
                                if ((subTotalAmount > 0) || (calculationTotals.size() > 0)) {
                                    picTotal.append("Ticket Total:");
                                    amountTotal.append(ticketTotalResult);
                                    grandTotalControl = 1;
                                }
                                if (calculationTotals.size() > 0) {
                                    for (int cc = 0; cc < calculationTotals.size(); cc++) {
                                        HashMap<String, String> mapi = calculationTotals.get(cc);
                                        if (mapi.containsKey("calculationAmount")) {
                                            picTotal.append("\n\t");
                                            amountTotal.append("\n\t");
                                            SpannableString spanString = new SpannableString(mapi.get("name") + ":");
                                            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, spanString.length(), 0);
                                            picTotal.append(spanString);

                                            final String amount = String.format(Locale.US, "%.2f", Double.parseDouble(mapi.get("calculationAmount")));
                                            SpannableString spanString2 = new SpannableString(amount);
                                            spanString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, spanString2.length(), 0);
                                            amountTotal.append(spanString2);
                                            grandTotalControl = 2;
                                        }
                                    }
                                }


                                if (subTotalAmount > 0) {
                                    if (grandTotalControl == 0) {
                                        picTotal.append("\n");
                                        amountTotal.append("\n");
                                        picTotal.append("Ticket Total:");
                                        amountTotal.append(ticketTotalResult);
                                    } else if (grandTotalControl == 2) {
                                        picTotal.append("\n");
                                        amountTotal.append("\n");
                                        picTotal.append("Sub Total:");
                                        amountTotal.append(subTotalResult);
                                    }
                                    picTotal.append("\n\t");
                                    amountTotal.append("\n\t");

                                    SpannableString spanString = new SpannableString("Tip:");
                                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, spanString.length(), 0);
                                    picTotal.append(spanString);

                                    final String payAmountStr = formattedTip;
                                    SpannableString spanString2 = new SpannableString(payAmountStr);
                                    spanString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, spanString2.length(), 0);
                                    amountTotal.append(spanString2);
                                    tipView.setVisibility(View.VISIBLE);
                                    tipView.setText(String.format("Tip: +%s", payAmountStr));
                                    tipView.setTextColor(Color.parseColor("#008000"));

                                } else {
                                    tipView.setVisibility(View.INVISIBLE);
                                    tipView.setText("");
                                }

                                // Grand Total and Charged appear only after something has been
                                // paid, that is, when the total exceeds the balance.
                                if (totalAmountValue > remainingAmountValue) {
                                    picTotal.append("\nGrand Total: \n\t");
                                    SpannableString spanString = new SpannableString("Charged:");
                                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, spanString.length(), 0);
                                    picTotal.append(spanString);

                                    amountTotal.append("\n").append(_totalAmount).append("\n\t");
                                    SpannableString chargedTicketTotal = new SpannableString(chargedResult);
                                    chargedTicketTotal.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, chargedTicketTotal.length(), 0);
                                    amountTotal.append(chargedTicketTotal);

                                }
                                // Balance goes on a new line only when something was written above
                                // it, so a ticket with no tip, no calculations and no payments
                                // shows just the balance.
                                if (picTotal.toString().length() > 0) {
                                    picTotal.append("\nBalance:");
                                } else {
                                    picTotal.append("Balance:");
                                }
                                if (amountTotal.toString().length() > 0) {
                                    amountTotal.append("\n").append(remainingAmountStr);
                                } else {
                                    amountTotal.append(remainingAmountStr);
                                }

                                topTotalAmount.setText(picTotal);
                                topTotalAmountText.setText(amountTotal);


                                final String balanceStr = String.format(Locale.US, "%.2f", Double.parseDouble(_remainingAmount));
                                totalAmount.setText(balanceStr);
                                ticketNO.setText(_number);
                                entityName.setText(_entityName);
                                balanceAmount.setText(balanceStr);


                                // With afterTip false, the reload only closes the loading dialog.
                                // With true, the refreshed ticket is followed by
                                // payTerminalTicket, which posts _amount.
                                if (!afterTip) {
                                    if (alertDialog != null) {
                                        if (alertDialog.isShowing()) {
                                            alertDialog.dismiss();
                                        }
                                    }
                                    alertDialog = null;

                                } else {
                                    amount = amount + _tipAmount;
                                    payTerminalTicket();
                                }


                            } catch (Exception exp) {
                                // Any failure while reading the reply, such as an absent field or
                                // a bad number, is reported to Countly and closes the screen.
                                Log.e("GetTicket", "Could not parse malformed JSON");
                                Map<String, String> segmentation = new HashMap<String, String>();
                                segmentation.put("action", "getTicket");
                                segmentation.put("reduce", "+" + exp.toString());
                                segmentation.put("desc", "+" + exp.getMessage());
                                Countly.sharedInstance().recordEvent("getTicket", segmentation, 1);
                                alertDialog.dismiss();
                                finish();
                                exp.printStackTrace();
                            }
                        }

                        // On a network failure the error is reported, and the screen closes if a
                        // dialog is showing.
                        @Override
                        public void onError(ANError error) {

                            Map<String, String> segmentation = new HashMap<String, String>();
                            segmentation.put("action", "androidnetworking");
                            segmentation.put("reduce", "+" + error.getErrorBody());
                            segmentation.put("desc", "+" + error.getErrorDetail());
                            Countly.sharedInstance().recordEvent("getTicket", segmentation, 1);
                            Log.e("getTicketError", String.valueOf(error));
                            Log.e("getTicketError", "onError errorCode : " + error.getErrorCode());
                            Log.e("getTicketError", "onError errorBody : " + error.getErrorBody());
                            Log.e("getTicketError", "onError errorDetail : " + error.getErrorDetail());
                            if (alertDialog != null) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                    finish();
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Continues after DrawActivity. The new tip is added to the tip already on the ticket and sent
     * as the total: with 2.00 of tip already there and 3.00 returned, 5.00 is sent and 2.00 is
     * kept in _oldTipAmount. With no tip, the returned amount goes straight to the ticket. A
     * result without data does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Log.e("REQUESTCODDE", String.valueOf(requestCode));
            Log.e("RESULTCODE", String.valueOf(resultCode));
            Log.e("RESULTDATA", data.toString());
            if (requestCode == REQUEST_DRAW_ACTIVITY) {
                loadingDialogMaker();
                // The old tip is saved before _tipAmount is overwritten; the refund and
                // failedTipAmount both depend on the difference.
                _oldTipAmount = _tipAmount;
                // The returned amount replaces the charge amount as String.valueOf text, so 25.5
                // becomes "25.5".
                _amount = String.valueOf(data.getExtras().getDouble("amount"));
                _tipAmount = data.getExtras().getDouble("tipAmount");
                _capturedToken = data.getExtras().getString("capturedToken");
                if (_tipAmount > 0) {
                    _tipAmount = _tipAmount + _oldTipAmount;
                    addCalculationToTerminalTicket(_tipAmount);
                } else {
                    payTerminalTicket();
                }

            }
        }
    }

    /**
     * Sets the tip calculation on the ticket, then runs closeTerminalTicket(true), whose chain
     * reloads the ticket and pays it. On a first failure it reads the GraphQL error and opens the
     * tip dialog so the calculation name can be corrected. After a correction, or when the error
     * body cannot be read, the new part of the tip goes into failedTipAmount and the refund prompt
     * opens.
     */
    private void addCalculationToTerminalTicket(double tip) {

        try {
            String param = "mutation m{addCalculationToTerminalTicket(" +
                    "terminalId:\"" + handTerminalID + "\"," +
                    "calculationName:\"" + tipType + "\"," +
                    "amount:" + tip + ")" +
                    "{id,states{state,stateName},totalAmount,remainingAmount}}";

            Log.e("addCalculationToTicket", param);

            JSONObject jsonObjectRequestParams = new JSONObject();
            jsonObjectRequestParams.put("query", param);
            AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                    .addJSONObjectBody(jsonObjectRequestParams).addHeaders("Authorization", "Bearer " + access_token)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                        Log.d("", "--> Response Time : " + timeTakenInMillis);
                        Log.d("", "--> Received : " + bytesReceived);
                    })
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("addCalculationResponse", String.valueOf(response));
                            closeTerminalTicket(true);

                        }

                        @Override
                        public void onError(ANError error) {

                            Map<String, String> segmentation = new HashMap<String, String>();
                            segmentation.put("action", "androidnetworking");
                            segmentation.put("reduce", "+" + error.getErrorBody());
                            segmentation.put("desc", "+" + error.getErrorDetail());
                            Countly.sharedInstance().recordEvent("addCalculation", segmentation, 1);
                            Log.e("addCalculationError", String.valueOf(error));
                            Log.e("addCalculationError", "onError errorCode : " + error.getErrorCode());
                            Log.e("addCalculationError", "onError errorBody : " + error.getErrorBody());
                            Log.e("addCalculationError", "onError errorDetail : " + error.getErrorDetail());

                            if (isTipTransactionFailDialogGranted) {
                                tipFailed = true;
                                // failedTipAmount is the tip added in this round: sending 5.00
                                // over the 2.00 already present gives 3.00.
                                failedTipAmount = tip - _oldTipAmount;
                                tipFailed();
                            } else {
                                try {
                                    // The error is read from errors[0], its Message and its
                                    // InnerException's Message. Only the resolve error with
                                    // "Calculation not found" gets the settings explanation.
                                    JSONObject jsonObject = new JSONObject(error.getErrorBody());
                                    JSONArray errorsParser = jsonObject.getJSONArray("errors");
                                    final JSONObject zeroErrorObject = errorsParser.getJSONObject(0);
                                    final JSONObject innerExceptionObject = zeroErrorObject.getJSONObject("InnerException");
                                    final String outerMessage = zeroErrorObject.getString("Message");
                                    final String innerMessage = innerExceptionObject.getString("Message");
                                    String errorMessage = null;
                                    if (outerMessage.equals("Error trying to resolve addCalculationToTerminalTicket.") && innerMessage.equals("Calculation not found")) {
                                        errorMessage = "calculation type of Tip System that is entered in the Settings Page\ndoes not match with the system.\n\nPlease fill the right one and click OK to continue.";
                                    }

                                    transactionFailDialogMaker("Tip Failed", "The tip did not attach on the ticket due by " + errorMessage, true, false, false, false, false, false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    tipFailed = true;
                                    failedTipAmount = tip - _oldTipAmount;
                                    tipFailed();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    tipFailed = true;
                                    failedTipAmount = tip - _oldTipAmount;
                                    tipFailed();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts _amount to the ticket under the paymentType setting and asks the server to run its
     * payment processors. Amounts of 0.1 or less are refused with a toast. A successful reply,
     * readable or not, goes on to closeTerminalTicket(false). A network error shows the critical
     * error dialog and stops the chain. A non-numeric _amount throws in parseDouble, and the catch
     * only logs it.
     */
    private void payTerminalTicket() {

        try {
            paymentValue = Double.parseDouble(_amount);
            Log.e("2305 amount", String.valueOf(_amount));
            if (paymentValue > 0.1) {

                String param = "mutation m{ticket:payTerminalTicket(" +
                        "terminalId:\"" + handTerminalID + "\"," +
                        "paymentTypeName:\"" + paymentType + "\"," +
                        "amount:" + _amount + "," +
                        "executePaymentProcessors:\"true\")" +
                        "{ticketId,amount,remainingAmount}}";

                Log.e("payTerminalTicketParam", param);
                JSONObject jsonObjectRequestParams = new JSONObject();
                jsonObjectRequestParams.put("query", param);

                AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                        .addJSONObjectBody(jsonObjectRequestParams).addHeaders("Authorization", "Bearer " + access_token)
                        .setPriority(Priority.IMMEDIATE)
                        .build()
                        .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                            Log.d("", "--> Response Time : " + timeTakenInMillis);
                            Log.d("", "--> Received : " + bytesReceived);
                        })
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                JSONObject ticketParser;
                                Log.e("payTerminalTicketRespon", String.valueOf(response));
                                try {
                                    ticketParser = response.getJSONObject("data").getJSONObject("ticket");
                                    // Kept for giveResult, which closes the screen when this
                                    // balance is zero.
                                    _lastRemainingAmount = ticketParser.getString("remainingAmount");
                                    closeTerminalTicket(false);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Map<String, String> segmentation = new HashMap<String, String>();
                                    segmentation.put("action", "json_parse");
                                    segmentation.put("reduce", "+" + e.toString());
                                    segmentation.put("desc", "+" + e.getMessage());
                                    Countly.sharedInstance().recordEvent("payTerminalTicket", segmentation, 1);
                                    closeTerminalTicket(false);
                                }
                            }

                            @Override
                            public void onError(ANError error) {

                                Map<String, String> segmentation = new HashMap<String, String>();
                                segmentation.put("action", "androidnetworking");
                                segmentation.put("reduce", "+" + error.getErrorBody());
                                segmentation.put("desc", "+" + error.getErrorDetail());
                                Countly.sharedInstance().recordEvent("payTerminalTicket", segmentation, 1);
                                Log.e("payTerminalTicketError", String.valueOf(error));
                                Log.e("payTerminalTicketError", "onError errorCode : " + error.getErrorCode());
                                Log.e("payTerminalTicketError", "onError errorBody : " + error.getErrorBody());
                                Log.e("payTerminalTicketError", "onError errorDetail : " + error.getErrorDetail());
                                processDialogMaker("Critical Error", "Payment approved but AlreNo did not understand:\npayTerminalTicket error - Contact with the Support Team.", false, true, false, false, false, false);
                            }
                        });
            } else {
                Toast.makeText(this, "Please enter a valid", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens the fail dialog with only the refund action, so OK refunds the unattached tip on the
     * card and then posts the payment.
     */
    private void tipFailed() {
        transactionFailDialogMaker("Tip Failed", "The tip did not attach on ticket. Please settle the tip on AlreNo manually.", false, false, true, false, false, false);
    }

    /**
     * Opens the fail dialog with the loadingTicket flag, which hides its input.
     */
    private void payFailed() {
        transactionFailDialogMaker("Transaction Failed", "The payment had not been completed on AlreNo.\nPlease settle the payment on AlreNo manually.", false, false, false, true, false, false);
    }

    /**
     * Releases the ticket from this terminal. Both outcomes go on to postTicketRefreshMessage with
     * afterTip unchanged, so a failed close does not stop the payment chain.
     */
    private void closeTerminalTicket(boolean afterTip) {
        try {
            String param = "mutation m{ticket:closeTerminalTicket(terminalId:\"" + handTerminalID + "\")}";
            JSONObject jsonObjectRequestParams = new JSONObject();
            jsonObjectRequestParams.put("query", param);
            Log.e("closeTerminalTicket", param);
            AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                    .addJSONObjectBody(jsonObjectRequestParams).addHeaders("Authorization", "Bearer " + access_token)
                    .addHeaders("Content-Type", "application/json")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("closeTerminalTicketRes", String.valueOf(response));
                            postTicketRefreshMessage(afterTip);

                        }

                        @Override
                        public void onError(ANError error) {

                            Map<String, String> segmentation = new HashMap<String, String>();
                            segmentation.put("action", "androidnetworking");
                            segmentation.put("reduce", "+" + error.getErrorBody());
                            segmentation.put("desc", "+" + error.getErrorDetail());
                            Countly.sharedInstance().recordEvent("closeTerminalTicket", segmentation, 1);
                            Log.e("closeTerminalTicketErr", String.valueOf(error));
                            Log.e("closeTerminalTicketErr", "onError errorCode : " + error.getErrorCode());
                            Log.e("closeTerminalTicketErr", "onError errorBody : " + error.getErrorBody());
                            Log.e("closeTerminalTicketErr", "onError errorDetail : " + error.getErrorDetail());
                            postTicketRefreshMessage(afterTip);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the ticket server to send a ticket refresh. With afterTip it then reloads the ticket
     * and pays; otherwise it closes the loading dialog and shows the result.
     */
    private void postTicketRefreshMessage(boolean afterTip) {
        try {
            JSONObject jsonObjectRequestParams2 = new JSONObject();
            String ticketLastParam = "mutation m{postTicketRefreshMessage(id:0){id}}";
            jsonObjectRequestParams2.put("query", ticketLastParam);
            Log.e("postTicketParam", ticketLastParam);
            AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                    .addJSONObjectBody(jsonObjectRequestParams2).addHeaders("Authorization", "Bearer " + access_token)
                    .addHeaders("Content-Type", "application/json")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                        Log.d("", "--> Response Time : " + timeTakenInMillis);
                        Log.d("", "--> Received : " + bytesReceived);
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("postTicketResponse", String.valueOf(response));
                            if (afterTip) {
                                loadTerminalTicket(true);
                            } else {
                                if (alertDialog != null) {
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                }
                                alertDialog = null;
                                giveResult();
                            }


                        }

                        @Override
                        public void onError(ANError error) {

                            Map<String, String> segmentation = new HashMap<String, String>();
                            segmentation.put("action", "androidnetworking");
                            segmentation.put("reduce", "+" + error.getErrorBody());
                            segmentation.put("desc", "+" + error.getErrorDetail());
                            Countly.sharedInstance().recordEvent("postTicketRefreshMessage", segmentation, 1);

                            Log.e("postTicketError", String.valueOf(error));
                            Log.e("postTicketError", "onError errorCode : " + error.getErrorCode());
                            Log.e("postTicketError", "onError errorBody : " + error.getErrorBody());
                            Log.e("postTicketError", "onError errorDetail : " + error.getErrorDetail());
                            // On error only this warning appears, and giveResult does not run for
                            // this payment.
                            processDialogMaker("Critical Warning", "It is not error, just did not refresh all tickets along the all devices.", false, true, false, false, false, false);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the approved dialog for the posted amount. If the server's balance after payment
     * parses to 0, as "0.00" does, its OK closes the screen. Otherwise, including when the balance
     * was never read, OK reloads the ticket for the next part payment.
     */
    private void giveResult() {
        remainingAmount.setText("");

        final String amountStr = String.format(Locale.US, "%.2f", Double.parseDouble(_amount));
        if (_lastRemainingAmount != null && Double.parseDouble(_lastRemainingAmount) == 0) {
            transactionDialogMaker("Transaction Approved !", amountStr + " is withdrawed from:", false, true);
        } else {
            transactionDialogMaker("Transaction Approved !", amountStr + " is withdrawed from:", true, false);
        }
    }

    /**
     * Approval dialog showing the card number and holder name. reloadOnOK reloads the ticket and
     * finishOnOK closes the screen.
     */
    private void transactionDialogMaker(String title, String bodyText, boolean reloadOnOK, boolean finishOnOK) {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        alertDialog = null;
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_transaction_approved, null);

        alert.setView(dialogView);

        final TextView dialogTitle, dialogMessage, dialogCardNumber, dialogCardHolder;
        dialogTitle = dialogView.findViewById(R.id.dialogTitle);
        dialogMessage = dialogView.findViewById(R.id.dialogMessage);
        dialogCardNumber = dialogView.findViewById(R.id.dialogCardNumber);
        dialogCardHolder = dialogView.findViewById(R.id.dialogCardHolder);
        final Button dialogButton = dialogView.findViewById(R.id.dialogButton);

        dialogTitle.setText(title);
        dialogMessage.setText(bodyText);
        dialogCardNumber.setText(_cardNumber);
        dialogCardHolder.setText(_cardHolderName);

        dialogButton.setOnClickListener(v -> {
            if (reloadOnOK) {
                loadingDialogMaker();
                loadTerminalTicket(false);
            }
            if (finishOnOK) {
                finish();
            }
            alertDialog.dismiss();
            alertDialog = null;
        });
        alertDialog = alert.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Layout onClick handler that closes the screen.
     */
    public void clickQuit(View v) {
        finish();
    }

    /**
     * Sends the device's cancel action. The request runs in onPreExecute and doInBackground does
     * nothing, so the call runs on the UI thread. The reply's Status is only logged, and
     * isPaymentOK is cleared.
     */
    private class CancelTransaction extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(100000, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .readTimeout(100000, TimeUnit.SECONDS)
                    .writeTimeout(100000, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                    .build();


            isPaymentOK = false;

            Request cancelRequest = new Request.Builder()
                    .url("http://" + savedDeviceString + ":8080/v1/pos?Action=Cancel&Format=JSON")
                    .build();
            Response response;
            String statusResponseString = "";

            try {
                response = client.newCall(cancelRequest).execute();
                Log.e("CancelTransactionRes", response.toString());
                statusResponseString = response.body().string();
                Log.e("CancelTransactionRes", statusResponseString);
            } catch (java.net.ConnectException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Log.e("CancelTransactionFin", "true");
                try {
                    JSONObject jsonObject = new JSONObject(statusResponseString);
                    Log.e("CancelTransactionFin", jsonObject.getString("Status"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {

            return null;
        }

    }

    /**
     * Hands the transport key to the paired device and waits on a background thread until the
     * device answers, with 100000-second timeouts so a long card interaction does not end the
     * call. The reply's Status fills isPaymentOK, errorMessage or the receipt fields.
     * onPostExecute then picks the dialog from response, isTimeout, isPaymentOK and status.
     */
    private class InitiateTransaction extends AsyncTask<Void, Void, Void> {
        Response response;
        String responseBody, status, errorMessage;

        /**
         * A single-element array, so the value set in doInBackground can also be set and read
         * inside the lambdas of onPostExecute.
         */
        final boolean[] isTimeout = {false};

        @Override
        protected Void doInBackground(Void... voids) {
            Log.e("doInBackground", "started");
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(100000, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .readTimeout(100000, TimeUnit.SECONDS)
                    .writeTimeout(100000, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                    .build();

            isPaymentOK = false;

            final Request payRequest = new Request.Builder()
                    .url("http://" + savedDeviceString + ":8080/v2/pos?TransportKey=" + transportKey + "&Format=JSON")
                    .build();
            try {
                response = client.newCall(payRequest).execute();

                responseBody = response.body().string();
                Log.e("TransportResponse", response.toString());
                Log.e("TransportResponseBody", responseBody);
                Log.e("TransportResponseCode", String.valueOf(response.code()));
                // A 504 reply is not parsed here; onPostExecute handles it.
                if (response.code() == 504) {
                    // gateway timeout is handled in onPostExecute
                } else {
                    JSONObject transportResponse = new JSONObject(responseBody);
                    status = transportResponse.getString("Status");
                    // The three outcomes are POSCancelled, the decline group and any other status.
                    // Only the last sets isPaymentOK, and onPostExecute still requires APPROVED.
                    if (status.equals("POSCancelled")) {
                        isPaymentOK = false;
                        errorMessage = "Transaction is declined";
                    } else if (status.equals("DECLINED") || status.equals("REFERRAL") || status.equals("DECLINED_DUPLICATE") || status.equals("FAILED")) {
                        isPaymentOK = false;
                        errorMessage = transportResponse.getString("ErrorMessage");
                        // Known gateway messages are replaced with short text, and anything else
                        // keeps the raw text. "Response Timeout" keeps its raw text and also sets
                        // isTimeout, so onPostExecute asks the gateway for the real outcome.
                        switch (errorMessage) {
                            case "DECLINED;1012;decline Insufficient Funds":
                                errorMessage = "Insufficient Funds";
                                break;
                            case "REFERRAL;1013":
                                errorMessage = "Referral Error";
                                break;
                            case "DECLINED,DUPLICATE;1110;duplicate transaction":
                                errorMessage = "Duplicate Transaction";
                                break;
                            case "Invalid Transport Key : (TransportKey Missing)":
                                errorMessage = "Transport Key did not fetch cause by staging transaction error";
                                break;
                            case "FAILED;1109;timeout waiting for host":
                                errorMessage = "Host Timeout";
                                break;
                            case "Response Timeout":
                                isTimeout[0] = true;
                                break;
                            case "DECLINED;1007;field format error":
                                errorMessage = "Amount Field Format Error";
                                break;
                        }


                    } else {
                        // Receipt fields come from the reply. The EMV values are read only when
                        // each nested object is present and not null.
                        token = transportResponse.getString("Token");
                        _paymentType = transportResponse.getString("PaymentType");
                        _dateTime = transportResponse.getString("TransactionDate");
                        _transactionID = token;
                        _cardNumber = transportResponse.getString("AccountNumber");
                        if (!transportResponse.isNull("AdditionalParameters")) {
                            final JSONObject addParameters = transportResponse.getJSONObject("AdditionalParameters");
                            if (!addParameters.isNull("EMV")) {
                                final JSONObject emv = addParameters.getJSONObject("EMV");
                                if (!emv.isNull("ApplicationInformation")) {
                                    final JSONObject appInformation = emv.getJSONObject("ApplicationInformation");
                                    if (!appInformation.isNull("Aid")) {
                                        _AID = appInformation.getString("Aid");
                                    }
                                    if (!appInformation.isNull("ApplicationLabel")) {
                                        _applicationLabel = appInformation.getString("ApplicationLabel");
                                    }
                                }

                                if (!emv.isNull("PINStatement")) {
                                    _pinStatement = emv.getString("PINStatement");
                                }


                            }
                        }
                        isPaymentOK = true;

                    }
                    Log.e("TransportStatus", status);
                    Log.e("TransportResponse", transportResponse.toString());
                }
            } catch (java.net.ConnectException e) {
                // When the device cannot be connected to, a prompt asks for a new device address,
                // saves it and restarts InitiateTransaction with the same transport key.
                isPaymentOK = false;
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null) {
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                        alertDialog = null;
                        final AlertDialog.Builder alert = new AlertDialog.Builder(PaymentsActivity.this);
                        alert.setCancelable(false);
                        LayoutInflater inflater = getLayoutInflater();
                        final View dialogView = inflater.inflate(R.layout.dialog_prompt, null);

                        alert.setView(dialogView);

                        final TextView dialogTitle, dialogMessage;
                        dialogTitle = dialogView.findViewById(R.id.dialogTitle);
                        dialogMessage = dialogView.findViewById(R.id.dialogMessage);
                        final EditText dialogInput = dialogView.findViewById(R.id.dialogInput);
                        final Button dialogButton = dialogView.findViewById(R.id.dialogButton);
                        Button dontWantButton = dialogView.findViewById(R.id.dontWantButton);
                        dontWantButton.setVisibility(View.GONE);
                        dialogInput.setHint("Address of CED Device");
                        dialogTitle.setText("Connection Error");
                        dialogMessage.setText("The CED Device is not responding to transaction request.\nThe connection is not valid.\n\nPlease fill the prompt with\nthe real IP Address of the CED Device.");

                        dialogButton.setOnClickListener(v -> {
                            // Spaces are removed. Text that fails isValidIPAddress leaves the
                            // prompt open.
                            savedDeviceString = dialogInput.getText().toString().trim();
                            savedDeviceString = savedDeviceString.replaceAll(" ", "");

                            if (isValidIPAddress(savedDeviceString)) {
                                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("savedDeviceString", savedDeviceString);
                                editor.commit();

                                alertDialog.dismiss();
                                alertDialog = null;

                                processDialogMaker("Payment Process", "Handling Payment Processes", true, false, false, false, false, true);
                                // The retry shows the processing dialog again, with Cancel, before
                                // the new task starts.
                                new InitiateTransaction().execute();
                            }

                        });

                        alertDialog = alert.show();

                        alertDialog.setCanceledOnTouchOutside(false);


                    }
                });
            } catch (IOException e) {
                isPaymentOK = false;
                e.printStackTrace();
                // Other I/O failures show a connection error with only an OK button.
                runOnUiThread(() -> processDialogMaker("Connection Error", "The CED Device is not responding to transaction request.", false, true, false, false, false, false));
            } catch (JSONException e) {
                // A reply that is not JSON leaves isPaymentOK false, so onPostExecute shows the
                // not-approved dialog titled with whatever status was read.
                isPaymentOK = false;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. A null response means the connection failure
         * was already handled there. A 504 queries the gateway report and shows a timeout notice.
         * isTimeout waits 35 seconds and then reads the transaction status from the gateway.
         * Otherwise the device's own verdict is shown.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e("onPostExecute", "started");
            if (response == null) {
                Log.e("response", "null");
            } else if (response.code() == 504) {
                runOnUiThread(() -> {
                    // The task list is fetched only for the log. moveTaskToFront brings this
                    // screen's task to the foreground before the dialog appears.
                    ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                    List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);

                    Log.e("result", mngr + "\n" + Arrays.toString(taskList.toArray()));

                    activityManager.moveTaskToFront(getTaskId(), 0);

                    isTimeout[0] = true;
                    final String makeRequest = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <s:Body>\n" +
                            "    <DetailsByTransportKey xmlns=\"http://schemas.merchantwarehouse.com/genius/10/Reporting\">\n" +
                            "      <Name>" + _merchantName + "</Name>\n" +
                            "      <SiteID>" + _merchantSiteID + "</SiteID>\n" +
                            "      <Key>" + _merchantKey + "</Key>\n" +
                            "      <TransportKey>" + transportKey + "</TransportKey>\n" +
                            "    </DetailsByTransportKey>\n" +
                            "  </s:Body>\n" +
                            "</s:Envelope>";
                    // The report lookup runs synchronously on the UI thread, which the thread
                    // policy set in onCreate allows. Its reply is only logged here.
                    ANResponse stageTransactionResponse = AndroidNetworking.post("https://genius.merchantware.net/v1/Reporting.asmx?op=DetailsByTransportKey")
                            .addStringBody(makeRequest)
                            .setContentType("text/xml")
                            .setPriority(Priority.IMMEDIATE)
                            .build()
                            .executeForOkHttpResponse();
                    if (stageTransactionResponse.isSuccess()) {
                        try {
                            Response okResponse = (Response) stageTransactionResponse.getResult();
                            Log.e("timeoutResponse", okResponse.body().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    } else {
                        // handle error
                        ANError error = stageTransactionResponse.getError();
                        Log.e("timeoutResponse", String.valueOf(error));
                        Log.e("timeoutResponse", "onError errorCode : " + error.getErrorCode());
                        Log.e("timeoutResponse", "onError errorBody : " + error.getErrorBody());
                        Log.e("timeoutResponse", "onError errorDetail : " + error.getErrorDetail());
                    }
                    if (alertDialog != null) {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                    alertDialog = null;

                    final AlertDialog.Builder alert = new AlertDialog.Builder(PaymentsActivity.this);
                    alert.setCancelable(false);
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.dialog_processing, null);

                    alert.setView(dialogView);

                    final TextView dialogTitle, dialogResult;
                    dialogTitle = dialogView.findViewById(R.id.dialogTitle);
                    dialogResult = dialogView.findViewById(R.id.dialogResult);
                    final ImageView imageView = dialogView.findViewById(R.id.loadingImage);
                    final Button dialogButtonOK = dialogView.findViewById(R.id.dialogButtonOK);
                    final Button dialogButtonCancel = dialogView.findViewById(R.id.dialogButtonCancel);
                    dialogButtonCancel.setVisibility(View.GONE);
                    dialogTitle.setText("GATEWAY TIMEOUT");

                    dialogResult.setText("The Gateway did not respond to request. Please try again.");

                    imageView.setVisibility(View.GONE);

                    // OK on this notice only closes it; the charge is neither resumed nor looked
                    // up again.
                    dialogButtonOK.setOnClickListener(v -> {
                        if (alertDialog != null) {
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                        alertDialog = null;

                    });


                    alertDialog = alert.show();
                    alertDialog.setCanceledOnTouchOutside(false);

                });
            } else if (isTimeout[0]) {
                runOnUiThread(() -> {
                    ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                    List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);

                    Log.e("result", mngr + "\n" + Arrays.toString(taskList.toArray()));

                    activityManager.moveTaskToFront(getTaskId(), 0);

                    if (alertDialog != null) {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                    alertDialog = null;
                    final AlertDialog.Builder alert = new AlertDialog.Builder(PaymentsActivity.this);
                    alert.setCancelable(false);
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.dialog_processing, null);

                    alert.setView(dialogView);

                    final TextView dialogTitle, dialogResult;
                    dialogTitle = dialogView.findViewById(R.id.dialogTitle);
                    dialogResult = dialogView.findViewById(R.id.dialogResult);
                    final ImageView imageView = dialogView.findViewById(R.id.loadingImage);
                    final Button dialogButtonOK = dialogView.findViewById(R.id.dialogButtonOK);
                    final Button dialogButtonCancel = dialogView.findViewById(R.id.dialogButtonCancel);
                    dialogButtonCancel.setVisibility(View.GONE);
                    // This waiting dialog has no buttons and stays until the lookup's result
                    // dialog replaces it.
                    dialogButtonOK.setVisibility(View.GONE);
                    dialogTitle.setText("GATEWAY TIMEOUT");

                    dialogResult.setText("The response from gateway timed out.\n\nPlease wait, checking the status of the transaction.");

                    LayerDrawable layerDrawable = (LayerDrawable) imageView.getDrawable();

                    RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.getDrawable(0);

                    ObjectAnimator anim = ObjectAnimator.ofInt(rotateDrawable, "level", 0, 10000);
                    anim.setDuration(3600);
                    anim.setRepeatCount(ObjectAnimator.INFINITE);
                    anim.setRepeatMode(ObjectAnimator.RESTART);
                    anim.start();

                    alertDialog = alert.show();
                    alertDialog.setCanceledOnTouchOutside(false);

                    // The Handler belongs to the UI thread, so after 35 seconds the lookup and its
                    // parsing also run there.
                    final Handler handler = new Handler();
                    // query the transaction status after the gateway timeout
                    handler.postDelayed(() -> {
                        Log.e("finally", "isTimeout true");

                        final String makeRequest = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                                "  <s:Body>\n" +
                                "    <DetailsByTransportKey xmlns=\"http://schemas.merchantwarehouse.com/genius/10/Reporting\">\n" +
                                "      <Name>" + _merchantName + "</Name>\n" +
                                "      <SiteID>" + _merchantSiteID + "</SiteID>\n" +
                                "      <Key>" + _merchantKey + "</Key>\n" +
                                "      <TransportKey>" + transportKey + "</TransportKey>\n" +
                                "    </DetailsByTransportKey>\n" +
                                "  </s:Body>\n" +
                                "</s:Envelope>";
                        ANResponse stageTransactionResponse = AndroidNetworking.post("https://genius.merchantware.net/v1/Reporting.asmx?op=DetailsByTransportKey")
                                .addStringBody(makeRequest)
                                .setContentType("text/xml")
                                .setPriority(Priority.IMMEDIATE)
                                .build()
                                .executeForOkHttpResponse();
                        if (stageTransactionResponse.isSuccess()) {
                            try {
                                Response okResponse = (Response) stageTransactionResponse.getResult();
                                String timeoutResponse = okResponse.body().string();
                                Log.e("timeoutResponse", timeoutResponse);
                                Document doc = convertStringToXMLDocument(timeoutResponse);
                                // A null document or an absent Status element gives "", which
                                // leads to the not-approved dialog.
                                String status = (doc != null && doc.getElementsByTagName("Status").item(0) != null) ? doc.getElementsByTagName("Status").item(0).getTextContent() : "";
                                if (status.equals("APPROVED")) {
                                    runOnUiThread(() -> {
                                        // getElementsByTagName searches the whole document, so
                                        // each value is the first matching element anywhere in the
                                        // reply; an absent one gives "".
                                        final Node nodeToken = doc.getElementsByTagName("Token").item(0);
                                        final Node nodePaymentType = doc.getElementsByTagName("PaymentType").item(0);
                                        final Node nodeDate = doc.getElementsByTagName("TransactionDate").item(0);
                                        final Node nodeAccountNumber = doc.getElementsByTagName("AccountNumber").item(0);

                                        final String transKey = (nodeToken != null) ? nodeToken.getTextContent() : "";
                                        final String payType = (nodePaymentType != null) ? nodePaymentType.getTextContent() : "";
                                        final String date = (nodeDate != null) ? nodeDate.getTextContent() : "";
                                        final String accountNumber = (nodeAccountNumber != null) ? nodeAccountNumber.getTextContent() : "";


                                        token = transKey;
                                        _paymentType = payType;
                                        _dateTime = date;
                                        _transactionID = token;
                                        _cardNumber = accountNumber;

                                        // These nested checks only test that each element exists
                                        // somewhere in the reply. Aid, ApplicationLabel and
                                        // PINStatement are also taken as the first match in the
                                        // whole document.
                                        NodeList nList = doc.getElementsByTagName("AdditionalParameters");
                                        if (nList.getLength() > 0) {
                                            NodeList smallNlist = doc.getElementsByTagName("EMV");
                                            if (smallNlist.getLength() > 0) {
                                                NodeList finalList = doc.getElementsByTagName("ApplicationInformation");
                                                if (finalList.getLength() > 0) {
                                                    NodeList finList = doc.getElementsByTagName("Aid");
                                                    if (finList.getLength() > 0) {
                                                        Node node = finList.item(0);
                                                        if (node != null) {
                                                            _AID = node.getTextContent();
                                                        }
                                                    }
                                                    NodeList finList2 = doc.getElementsByTagName("ApplicationLabel");
                                                    if (finList2.getLength() > 0) {
                                                        Node node2 = finList2.item(0);
                                                        if (node2 != null) {
                                                            _applicationLabel = node2.getTextContent();
                                                        }
                                                    }
                                                }
                                                NodeList nwList = doc.getElementsByTagName("PINStatement");
                                                if (nwList.getLength() > 0) {
                                                    Node nwNode = nwList.item(0);
                                                    if (nwNode != null) {
                                                        _pinStatement = nwNode.getTextContent();
                                                    }
                                                }
                                            }
                                        }

                                        if (alertDialog != null) {
                                            if (alertDialog.isShowing()) {
                                                alertDialog.dismiss();
                                            }
                                        }
                                        alertDialog = null;
                                        final AlertDialog.Builder alertInner = new AlertDialog.Builder(PaymentsActivity.this);
                                        alertInner.setCancelable(false);
                                        LayoutInflater inflaterInner = getLayoutInflater();
                                        final View dialogViewInner = inflaterInner.inflate(R.layout.dialog_processing, null);

                                        alertInner.setView(dialogViewInner);

                                        final TextView dialogTitleInner, dialogResultInner;
                                        dialogTitleInner = dialogViewInner.findViewById(R.id.dialogTitle);
                                        dialogResultInner = dialogViewInner.findViewById(R.id.dialogResult);
                                        final ImageView imageViewInner = dialogViewInner.findViewById(R.id.loadingImage);
                                        final Button dialogButtonOKInner = dialogViewInner.findViewById(R.id.dialogButtonOK);
                                        final Button dialogButtonCancelInner = dialogViewInner.findViewById(R.id.dialogButtonCancel);
                                        dialogButtonCancelInner.setVisibility(View.GONE);
                                        dialogTitleInner.setText("APPROVED");
                                        dialogResultInner.setText("Transaction Approved");
                                        imageViewInner.setVisibility(View.GONE);

                                        // OK on a recovered approval continues through
                                        // receiptOpener, just like a direct approval.
                                        dialogButtonOKInner.setOnClickListener(v -> {
                                            if (alertDialog != null) {
                                                if (alertDialog.isShowing()) {
                                                    alertDialog.dismiss();
                                                }
                                            }
                                            alertDialog = null;
                                            receiptOpener();
                                        });

                                        alertDialog = alertInner.show();
                                        alertDialog.setCanceledOnTouchOutside(false);

                                    });

                                } else {
                                    runOnUiThread(() -> {
                                        if (alertDialog != null) {
                                            if (alertDialog.isShowing()) {
                                                alertDialog.dismiss();
                                            }
                                        }
                                        alertDialog = null;
                                        final AlertDialog.Builder alertInner = new AlertDialog.Builder(PaymentsActivity.this);
                                        alertInner.setCancelable(false);
                                        LayoutInflater inflaterInner = getLayoutInflater();
                                        final View dialogViewInner = inflaterInner.inflate(R.layout.dialog_processing, null);

                                        alertInner.setView(dialogViewInner);

                                        final TextView dialogTitleInner, dialogResultInner;
                                        dialogTitleInner = dialogViewInner.findViewById(R.id.dialogTitle);
                                        dialogResultInner = dialogViewInner.findViewById(R.id.dialogResult);
                                        final ImageView imageViewInner = dialogViewInner.findViewById(R.id.loadingImage);
                                        final Button dialogButtonOKInner = dialogViewInner.findViewById(R.id.dialogButtonOK);
                                        final Button dialogButtonCancelInner = dialogViewInner.findViewById(R.id.dialogButtonCancel);
                                        dialogButtonCancelInner.setVisibility(View.GONE);
                                        dialogTitleInner.setText("NOT APPROVED");
                                        // errorMessage is whatever doInBackground left, such as
                                        // the raw "Response Timeout" text.
                                        dialogResultInner.setText(String.format("Transaction not approved\n\n%s", errorMessage));
                                        imageViewInner.setVisibility(View.GONE);

                                        dialogButtonOKInner.setOnClickListener(v -> {
                                            if (alertDialog != null) {
                                                if (alertDialog.isShowing()) {
                                                    alertDialog.dismiss();
                                                }
                                            }
                                            alertDialog = null;

                                        });

                                        alertDialog = alertInner.show();
                                        alertDialog.setCanceledOnTouchOutside(false);

                                    });
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }


                        } else {
                            // handle error
                            ANError error = stageTransactionResponse.getError();
                            // When the lookup itself fails, the outcome stays unknown and the user
                            // is told it could not be checked.
                            Log.e("timeoutResponse", String.valueOf(error));
                            Log.e("timeoutResponse", "onError errorCode : " + error.getErrorCode());
                            Log.e("timeoutResponse", "onError errorBody : " + error.getErrorBody());
                            Log.e("timeoutResponse", "onError errorDetail : " + error.getErrorDetail());
                            processDialogMaker("GATEWAY TIMEOUT", "The status of the transaction could not be checked.", false, true, false, false, false, false);
                        }
                    }, 35000);
                });
            } else {
                Log.e("finally", "isTimeout false");
                // A status other than APPROVED still gets the not-approved dialog, even when
                // isPaymentOK is true.
                if (isPaymentOK) {
                    if (status.equals("APPROVED")) {
                        runOnUiThread(() -> {
                            ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);

                            Log.e("result", mngr + "\n" + Arrays.toString(taskList.toArray()));

                            activityManager.moveTaskToFront(getTaskId(), 0);


                            if (alertDialog != null) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                            alertDialog = null;
                            final AlertDialog.Builder alert = new AlertDialog.Builder(PaymentsActivity.this);
                            alert.setCancelable(false);
                            LayoutInflater inflater = getLayoutInflater();
                            final View dialogView = inflater.inflate(R.layout.dialog_processing, null);

                            alert.setView(dialogView);

                            final TextView dialogTitle, dialogResult;
                            dialogTitle = dialogView.findViewById(R.id.dialogTitle);
                            dialogResult = dialogView.findViewById(R.id.dialogResult);
                            final ImageView imageView = dialogView.findViewById(R.id.loadingImage);
                            final Button dialogButtonOK = dialogView.findViewById(R.id.dialogButtonOK);
                            final Button dialogButtonCancel = dialogView.findViewById(R.id.dialogButtonCancel);
                            dialogButtonCancel.setVisibility(View.GONE);
                            dialogTitle.setText("APPROVED");
                            dialogResult.setText("Transaction Approved");
                            imageView.setVisibility(View.GONE);

                            // OK opens receiptOpener, which carries the payment on to
                            // DrawActivity.
                            dialogButtonOK.setOnClickListener(v -> {
                                if (alertDialog != null) {
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                }
                                alertDialog = null;
                                receiptOpener();
                            });

                            alertDialog = alert.show();
                            alertDialog.setCanceledOnTouchOutside(false);

                        });

                    } else {
                        runOnUiThread(() -> {
                            ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);

                            Log.e("result", mngr + "\n" + Arrays.toString(taskList.toArray()));

                            activityManager.moveTaskToFront(getTaskId(), 0);

                            if (alertDialog != null) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                            alertDialog = null;
                            final AlertDialog.Builder alert = new AlertDialog.Builder(PaymentsActivity.this);
                            alert.setCancelable(false);
                            LayoutInflater inflater = getLayoutInflater();
                            final View dialogView = inflater.inflate(R.layout.dialog_processing, null);

                            alert.setView(dialogView);

                            final TextView dialogTitle, dialogResult;
                            dialogTitle = dialogView.findViewById(R.id.dialogTitle);
                            dialogResult = dialogView.findViewById(R.id.dialogResult);
                            final ImageView imageView = dialogView.findViewById(R.id.loadingImage);
                            final Button dialogButtonOK = dialogView.findViewById(R.id.dialogButtonOK);
                            final Button dialogButtonCancel = dialogView.findViewById(R.id.dialogButtonCancel);
                            dialogButtonCancel.setVisibility(View.GONE);
                            dialogTitle.setText("NOT APPROVED");
                            dialogResult.setText("Transaction not approved\n\n" + errorMessage);
                            imageView.setVisibility(View.GONE);

                            dialogButtonOK.setOnClickListener(v -> {
                                if (alertDialog != null) {
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                }
                                alertDialog = null;

                            });

                            alertDialog = alert.show();
                            alertDialog.setCanceledOnTouchOutside(false);

                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);

                        Log.e("result", mngr + "\n" + Arrays.toString(taskList.toArray()));

                        activityManager.moveTaskToFront(getTaskId(), 0);

                        if (alertDialog != null) {
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                        alertDialog = null;
                        final AlertDialog.Builder alert = new AlertDialog.Builder(PaymentsActivity.this);
                        alert.setCancelable(false);
                        LayoutInflater inflater = getLayoutInflater();
                        final View dialogView = inflater.inflate(R.layout.dialog_processing, null);

                        alert.setView(dialogView);

                        final TextView dialogTitle, dialogResult;
                        dialogTitle = dialogView.findViewById(R.id.dialogTitle);
                        dialogResult = dialogView.findViewById(R.id.dialogResult);
                        final ImageView imageView = dialogView.findViewById(R.id.loadingImage);
                        final Button dialogButtonOK = dialogView.findViewById(R.id.dialogButtonOK);
                        final Button dialogButtonCancel = dialogView.findViewById(R.id.dialogButtonCancel);
                        dialogButtonCancel.setVisibility(View.GONE);
                        // The device's raw status, such as DECLINED or POSCancelled, is the title
                        // here.
                        dialogTitle.setText(status);
                        dialogResult.setText("Transaction not approved\n\n" + errorMessage);
                        imageView.setVisibility(View.GONE);

                        dialogButtonOK.setOnClickListener(v -> {
                            if (alertDialog != null) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                            alertDialog = null;

                        });

                        alertDialog = alert.show();
                        alertDialog.setCanceledOnTouchOutside(false);

                    });
                }
            }
            super.onPostExecute(aVoid);

        }
    }

    /**
     * Asks the gateway to create a transaction for paymentValueString, with the ticket id as the
     * order number, and reads back the transport key. The post is asynchronous, so doInBackground
     * returns at once and the callbacks run on the main thread.
     */
    private class stageTransaction extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final String makeRequest = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <s:Body>\n" +
                    "    <CreateTransaction xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://transport.merchantware.net/v4/\">\n" +
                    "      <merchantName>" + _merchantName + "</merchantName>\n" +
                    "      <merchantSiteId>" + _merchantSiteID + "</merchantSiteId>\n" +
                    "      <merchantKey>" + _merchantKey + "</merchantKey>\n" +
                    "      <request>\n" +
                    "        <TransactionType>" + PAYMENT_TYPE + "</TransactionType>\n" +
                    "        <Amount>" + paymentValueString + "</Amount>\n" +
                    "        <ClerkId>User1</ClerkId>\n" +
                    "        <OrderNumber>" + _id + "</OrderNumber>\n" +
                    "        <Dba>AlreNo Cayan Mobile Payment Test</Dba>\n" +
                    "        <SoftwareName>AlreNo Cayan Mobile Payment</SoftwareName>\n" +
                    "        <SoftwareVersion>0.0.1</SoftwareVersion>\n" +
                    "        <TransactionId />\n" +
                    "        <TerminalId>01</TerminalId>\n" +
                    "        <ForceDuplicate>true</ForceDuplicate>\n" +
                    "        <TaxAmount>0</TaxAmount>\n" +
                    "        <EntryMode>Undefined</EntryMode>\n" +
                    "        <AuthorizationCode />\n" +
                    "        <HealthCareAmountDetails>\n" +
                    "          <CopayAmount>0</CopayAmount>\n" +
                    "          <ClinicalAmount>0</ClinicalAmount>\n" +
                    "          <DentalAmount>0</DentalAmount>\n" +
                    "          <HealthCareTotalAmount>0</HealthCareTotalAmount>\n" +
                    "          <PrescriptionAmount>0</PrescriptionAmount>\n" +
                    "          <VisionAmount>0</VisionAmount>\n" +
                    "        </HealthCareAmountDetails>\n" +
                    "        <EnablePartialAuthorization i:nil=\"true\" />\n" +
                    "      </request>\n" +
                    "    </CreateTransaction>\n" +
                    "  </s:Body>\n" +
                    "</s:Envelope>\n";
            AndroidNetworking.post("https://transport.merchantware.net/v4/transportService.asmx")
                    .addStringBody(makeRequest)
                    .setContentType("text/xml")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                        Log.d("", "--> Response Time : " + timeTakenInMillis);
                        Log.d("", "--> Received : " + bytesReceived);
                    })
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("StageResponse", String.valueOf(response));
                            try {
                                // When both the Field and Information elements hold text, the
                                // gateway rejected the request, and they are shown as the title
                                // and message.
                                Document doc = convertStringToXMLDocument(response);
                                final String fieldNode = (doc.getElementsByTagName("Field").item(0) != null) ? doc.getElementsByTagName("Field").item(0).getTextContent() : "";
                                final String information = (doc.getElementsByTagName("Information").item(0) != null) ? doc.getElementsByTagName("Information").item(0).getTextContent() : "";
                                if (fieldNode.length() > 0 && information.length() > 0) {


                                    if (alertDialog != null) {
                                        if (alertDialog.isShowing()) {
                                            alertDialog.dismiss();
                                        }
                                    }
                                    alertDialog = null;
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(PaymentsActivity.this);
                                    alert.setCancelable(false);
                                    LayoutInflater inflater = getLayoutInflater();
                                    final View dialogView = inflater.inflate(R.layout.dialog_processing, null);

                                    alert.setView(dialogView);

                                    final TextView dialogTitle, dialogResult;
                                    dialogTitle = dialogView.findViewById(R.id.dialogTitle);
                                    dialogResult = dialogView.findViewById(R.id.dialogResult);
                                    final ImageView imageView = dialogView.findViewById(R.id.loadingImage);
                                    final Button dialogButtonOK = dialogView.findViewById(R.id.dialogButtonOK);
                                    final Button dialogButtonCancel = dialogView.findViewById(R.id.dialogButtonCancel);
                                    dialogButtonCancel.setVisibility(View.GONE);
                                    dialogTitle.setText(fieldNode);
                                    dialogResult.setText(information);
                                    imageView.setVisibility(View.GONE);

                                    dialogButtonOK.setOnClickListener(v -> {
                                        if (alertDialog != null) {
                                            if (alertDialog.isShowing()) {
                                                alertDialog.dismiss();
                                            }
                                        }
                                        alertDialog = null;

                                    });

                                    alertDialog = alert.show();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                } else {
                                    // A null document or an absent TransportKey element throws
                                    // NullPointerException here, and the catch turns it into the
                                    // staging error dialog.
                                    Node ticketNode = doc.getElementsByTagName("TransportKey").item(0);
                                    transportKey = ticketNode.getTextContent();
                                    Log.e("TransportKey", transportKey);
                                    ticketNode = doc.getElementsByTagName("ValidationKey").item(0);
                                    validationKey = ticketNode.getTextContent();
                                    Log.e("ValidationKey", validationKey);
                                    // InitiateTransaction starts only after both keys have been
                                    // read.
                                    new InitiateTransaction().execute();
                                }

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                processDialogMaker("Error", "An Error has been occured while staging transaction.", false, true, false, false, false, false);
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            Log.e("makeRequest", String.valueOf(error));
                            Log.e("makeRequest", "onError errorCode : " + error.getErrorCode());
                            Log.e("makeRequest", "onError errorBody : " + error.getErrorBody());
                            Log.e("makeRequest", "onError errorDetail : " + error.getErrorDetail());
                            // A network error only closes the processing dialog. No other message
                            // appears, and GO can be pressed again.
                            if (alertDialog != null) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                        }
                    });
            return null;
        }
    }

    /**
     * Refunds on the card the part of the tip that could not be added to the ticket, using the
     * token returned by DrawActivity. onPostExecute then posts the payment whatever the refund's
     * outcome.
     */
    private class refundTransaction extends AsyncTask<Void, Void, Void> {
        String refundApprovalStatus;

        @Override
        protected Void doInBackground(Void... voids) {
            // _tipAmount minus _oldTipAmount is the tip added in this round, the same value
            // failedTipAmount holds: 5.00 sent over 2.00 gives a refund of 3.00.
            double refundAmount = _tipAmount - _oldTipAmount;
            String refundRequest = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                    "  <soap:Body>\n" +
                    "    <Refund xmlns=\"http://schemas.merchantwarehouse.com/merchantware/v45/\">\n" +
                    "         <Credentials>\n" +
                    "           <MerchantName>" + _merchantName + "</MerchantName>\n" +
                    "           <MerchantSiteId>" + _merchantSiteID + "</MerchantSiteId>\n" +
                    "           <MerchantKey>" + _merchantKey + "</MerchantKey>\n" +
                    "         </Credentials>\n" +
                    "         <PaymentData>\n" +
                    "           <Source>PreviousTransaction</Source>\n" +
                    "           <Token>" + _capturedToken + "</Token>\n" +
                    "         </PaymentData>\n" +
                    "         <Request>\n" +
                    "           <Amount>" + String.format(Locale.US, "%.2f", refundAmount) + "</Amount>\n" +
                    "           <InvoiceNumber>1703</InvoiceNumber>\n" +
                    "           <RegisterNumber>35</RegisterNumber>\n" +
                    "           <MerchantTransactionId>165902</MerchantTransactionId>\n" +
                    "           <CardAcceptorTerminalId>3</CardAcceptorTerminalId>\n" +
                    "         </Request>\n" +
                    "      </Refund>\n" +
                    "   </soap:Body>\n" +
                    "</soap:Envelope>";
            // executeForOkHttpResponse blocks until the reply arrives, and here it runs on the
            // task's background thread.
            ANResponse refundResponse = AndroidNetworking.post("https://ps1.merchantware.net/Merchantware/ws/RetailTransaction/v45/Credit.asmx")
                    .addStringBody(refundRequest)
                    .setContentType("text/xml")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .executeForOkHttpResponse();
            if (refundResponse.isSuccess()) {
                try {
                    Response okResponse = (Response) refundResponse.getResult();
                    String refundResponseString = okResponse.body().string();
                    Log.e("refundTipResponse", refundResponseString);
                    Document doc = convertStringToXMLDocument(refundResponseString);
                    // refundApprovalStatus stays null when the call fails, the XML cannot be
                    // parsed, or there is no ApprovalStatus element.
                    if (doc != null && doc.getElementsByTagName("ApprovalStatus").getLength() > 0)
                        refundApprovalStatus = doc.getElementsByTagName("ApprovalStatus").item(0).getTextContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } else {
                // handle error
                ANError error = refundResponse.getError();
                Log.e("refundTipRequest", String.valueOf(error));
                Log.e("refundTipRequest", "onError errorCode : " + error.getErrorCode());
                Log.e("refundTipRequest", "onError errorBody : " + error.getErrorBody());
                Log.e("refundTipRequest", "onError errorDetail : " + error.getErrorDetail());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With _amount "25.00" and failedTipAmount 3.00, an approved refund posts 22.00. Any
            // other status, including null, posts 25.00.
            super.onPostExecute(aVoid);
            // The tip comes off the payment only once the card has it back; else the ticket gets the whole charge.
            if ("APPROVED".equals(refundApprovalStatus))
                _amount = String.format(Locale.US, "%.2f", Double.parseDouble(_amount) - failedTipAmount);
            payTerminalTicket();
        }
    }
}
