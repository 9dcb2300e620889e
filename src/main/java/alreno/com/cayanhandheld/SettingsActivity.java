/*
 * Lets the user point the handheld at a message server, pull its base configuration, and save
 * merchant, terminal and tip settings to default shared preferences. onCreate loads saved values
 * into public static fields and wires up the text watchers, tab styling and networking. clickFetch
 * cleans the server address and probes it with a GET; fetchOperation then posts a config query,
 * and pageController turns the JSON reply into static spinner adapters and three tab fragments.
 * clickOK runs SaveOperation, which reads the tab forms, validates them and commits preferences
 * before opening MainActivity. One alertDialog field holds whichever dialog is showing, and the
 * two buttons are toggled so Save works only after a successful fetch.
 */
package alreno.com.cayanhandheld;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.Countly;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsActivity extends AppCompatActivity {

    /**
     * The two server fields; their text is cleaned and copied into messageServerIP and
     * messageServerPort before each fetch and each save.
     */
    private EditText textServerIP, textServerPort;
    /**
     * buttonServerOK is the Fetch button and buttonOK the Save button; clickOK proceeds only while
     * the Fetch button is disabled, which the code leaves in place after a successful fetch and
     * after every save attempt.
     */
    private Button buttonServerOK, buttonOK;

    /**
     * Public static, so other classes can reach the values and they outlive this activity
     * instance; onCreate fills them from preferences, and the fetch and save paths overwrite them.
     * _messageServerPort holds the port plus the helper path, for example "9000/api/helper", and
     * is the part placed after the colon in the fetch URL.
     */
    public static String messageServerIP, messageServerPort, _messageServerPort, _merchantName, _merchantSiteID, _merchantKey, paymentType, terminalName, departmentName, ticketType, tipsList, tipType;

    /**
     * Switch states loaded in onCreate and replaced from the tab switches on save; isTipOK decides
     * whether the tip list and tip type are validated and whether the tip list is stored.
     */
    public static boolean fullReceipt, isTipOK;

    /**
     * Names parsed from the server reply by pageController, one array per spinner, kept in the
     * reply's order.
     */
    public static String[] spinnerTicketType, spinnerTerminal, spinnerDepartment;

    /**
     * Built in pageController from the arrays above; each one shows the closed spinner
     * left-aligned and the open list rows centered.
     */
    public static ArrayAdapter adapterTicketType, adapterTerminal, adapterDepartment;

    /**
     * Each change warning appears at most once per successful fetch; pageController resets both
     * flags to false.
     */
    private boolean isPortChangeQuestioned = false, isIPChangeQuestioned = false;

    /**
     * A single dialog slot shared by the loading spinner and the change warnings;
     * loadingDialogMaker dismisses whatever it holds before creating a new dialog, and each
     * finishing callback dismisses it and sets it to null.
     */
    private AlertDialog alertDialog;

    private TabLayout tabLayout;

    /**
     * Fragments rebuilt on each successful fetch and handed to the pager adapter; SaveOperation
     * reads their views through the pager.
     */
    protected TabConfiguration tabConfiguration;
    protected TabEssentials tabEssentials;
    protected TabTip tabTip;

    private ViewPagerAdapter viewPagerAdapter;

    private ViewPager viewPager;

    /**
     * Becomes true only after pageController has parsed a reply; while it is true, any edit to a
     * server field raises a warning and forces another fetch.
     */
    private boolean isFetched;

    /**
     * Activity context used by the tab listener to resolve colors.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /*****************************************
         ********** Style Arrangements ***********
         ****************************************/

        Window window = getWindow();
        // On KitKat and later the translucent status flag is cleared, and on Lollipop and later
        // the status bar is painted with the dark brand color; the system-bar-backgrounds flag is
        // required for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.alreNoRedDark));
        }
        // Keeps the display awake while this screen is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /*****************************************
         ********** Android Networking ***********
         ****************************************/

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Every request in this activity goes through this library, with 30-second connect, read
        // and write timeouts, so a server that does not answer ends in onError instead of hanging
        // the dialog forever.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        /*****************************************
         * Grasping Shared Preferences if it Exist
         * ***************************************/

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Defaults apply on first run: the demo host and port 9000 for the server, empty strings
        // for every other text value, and false for both switches.
        messageServerIP = sharedPref.getString("messageServerIP", "demo.server.example");
        messageServerPort = sharedPref.getString("messageServerPort", "9000");
        _messageServerPort = sharedPref.getString("_messageServerPort", "");

        // The preference keys drop the leading underscore used by the fields; for example, key
        // "merchantName" fills _merchantName.
        _merchantName = sharedPref.getString("merchantName", "");
        _merchantSiteID = sharedPref.getString("merchantSiteID", "");
        _merchantKey = sharedPref.getString("merchantKey", "");

        paymentType = sharedPref.getString("paymentType", "");
        terminalName = sharedPref.getString("terminalName", "");
        departmentName = sharedPref.getString("departmentName", "");
        ticketType = sharedPref.getString("ticketType", "");
        tipsList = sharedPref.getString("tipsList", "");
        tipType = sharedPref.getString("tipType", "");

        fullReceipt = sharedPref.getBoolean("fullReceipt", false);
        isTipOK = sharedPref.getBoolean("isTipOK", false);

        // Set widget references in the varaibles
        textServerIP = findViewById(R.id.messageServerIP);
        textServerPort = findViewById(R.id.messageServerPort);

        buttonOK = findViewById(R.id.buttonOK);
        buttonServerOK = findViewById(R.id.buttonServerOK);

        // First Disable Main Button
        buttonOK.setEnabled(false);

        // These calls run before the watchers are attached, so showing the stored address raises
        // no warning.
        textServerIP.setText(messageServerIP);
        textServerPort.setText(messageServerPort);

        isFetched = false;

        /*****************************************
         ******** Server Form Data Control ******
         ****************************************/

        textServerIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reacts to any change to the field once data is fetched, whether typed or set
                // from code, including clearServer emptying it; the warning is shown only the
                // first time per fetch.
                if (isFetched) {
                    if (!isIPChangeQuestioned) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                        alertDialogBuilder.setCancelable(false);

                        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_processing, null);
                        alertDialogBuilder.setView(dialogLayout);

                        TextView title = dialogLayout.findViewById(R.id.dialogTitle);
                        TextView message = dialogLayout.findViewById(R.id.dialogResult);

                        ImageView imageView = dialogLayout.findViewById(R.id.loadingImage);

                        Button dialogOKButton = dialogLayout.findViewById(R.id.dialogButtonOK);
                        Button dialogCancelButton = dialogLayout.findViewById(R.id.dialogButtonCancel);

                        title.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);

                        // The dialog is not cancelable, so its OK button is the only way out;
                        // pressing it marks the data as unfetched, disables Save and re-enables
                        // Fetch, so the new address must be probed again.
                        message.setText("You are changing server IP. \nYou need to click Fetch button again.");

                        dialogOKButton.setOnClickListener(view -> {
                            /*Buttons Arrangement*/
                            isFetched = false;

                            buttonOK.setEnabled(false);
                            buttonServerOK.setEnabled(true);

                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            alertDialog = null;

                        });

                        alertDialog = alertDialogBuilder.show();
                        alertDialog.setCanceledOnTouchOutside(false);

                        // Set after showing, so further keystrokes in this field do not stack more
                        // dialogs.
                        isIPChangeQuestioned = true;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        textServerPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same flow as the IP watcher, but for the port field, with its own once-per-fetch
                // flag.
                if (isFetched) {
                    if (!isPortChangeQuestioned) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                        alertDialogBuilder.setCancelable(false);

                        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_processing, null);
                        alertDialogBuilder.setView(dialogLayout);

                        TextView title = dialogLayout.findViewById(R.id.dialogTitle);
                        TextView message = dialogLayout.findViewById(R.id.dialogResult);

                        ImageView imageView = dialogLayout.findViewById(R.id.loadingImage);

                        Button dialogOKButton = dialogLayout.findViewById(R.id.dialogButtonOK);
                        Button dialogCancelButton = dialogLayout.findViewById(R.id.dialogButtonCancel);

                        title.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);

                        message.setText("You are changing server port. \nYou need to click Fetch button again.");

                        dialogOKButton.setOnClickListener(view -> {

                            isFetched = false;
                            /*Buttons Arrangement*/
                            buttonOK.setEnabled(false);
                            buttonServerOK.setEnabled(true);

                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }

                            alertDialog = null;

                        });

                        alertDialog = alertDialogBuilder.show();
                        alertDialog.setCanceledOnTouchOutside(false);

                        isPortChangeQuestioned = true;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        /*****************************************
        ******* Prepare ViewPager and TabLayout **
        ****************************************/

        viewPager = findViewById(R.id.pager);

        tabLayout = findViewById(R.id.tabLayout);

        // The adapter is attached to the pager only in pageController, so no tabs exist before a
        // fetch.
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The tab row follows the pager's pages once an adapter is attached.
        tabLayout.setupWithViewPager(viewPager);

        context = SettingsActivity.this;

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Reaches into the tab row's view tree: its first child holds one LinearLayout per
                // tab, and that layout's second child is cast to the label, which is made bold and
                // white when selected.
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                LinearLayout linearLayout = (LinearLayout) vg.getChildAt(tab.getPosition());
                TextView textView = (TextView) linearLayout.getChildAt(1);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setTextColor(ContextCompat.getColor(context, R.color.white));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // An unselected tab returns to normal weight and the border color.
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                LinearLayout linearLayout = (LinearLayout) vg.getChildAt(tab.getPosition());
                TextView textView = (TextView) linearLayout.getChildAt(1);
                textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                textView.setTextColor(ContextCompat.getColor(context, R.color.border_color));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab repeats the selected styling.
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                LinearLayout linearLayout = (LinearLayout) vg.getChildAt(tab.getPosition());
                TextView textView = (TextView) linearLayout.getChildAt(1);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        });

        /*****************************************
         ********** Clear Alert Dialog ***********
         ****************************************/

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly session tracking follows the activity's visible lifetime, so this call and the
        // one in onStop must stay paired.
        Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
    }

    /**
     * Fetch flow: shows the loading dialog, disables both buttons so neither can be pressed during
     * the request, cleans the address and starts the probe; whichever callback ends the chain
     * restores the buttons and closes the dialog.
     */
    public void clickFetch(View view) {

        loadingDialogMaker();

        // Disable Main Button
        buttonOK.setEnabled(false);
        buttonServerOK.setEnabled(false);

        /*****************************************
         ************* Remove Spaces *************
         ****************************************/

        messageServerIP = textServerIP.getText().toString().trim().replace(" ", "");
        messageServerPort = textServerPort.getText().toString().trim().replace(" ", "");

        /*****************************************
         ***** Clear Un-necessary Whitespaces ****
         ****************************************/

        if (!textServerIP.getText().toString().equals(messageServerIP)) {
            textServerIP.setText(messageServerIP);
        }
        if (!textServerPort.getText().toString().equals(messageServerPort)) {
            textServerPort.setText(messageServerPort);
        }

        /*****************************************
         **** Check the port validation status ***
         ****************************************/

        helperPortuKontrol();
    }


    /**
     * Builds the non-cancelable loading dialog; any dialog already in the slot is dismissed first,
     * so only one is tracked.
     */
    private void loadingDialogMaker() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
        alertDialogBuilder.setCancelable(false);

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        alertDialogBuilder.setView(dialogLayout);

        ImageView imageView = dialogLayout.findViewById(R.id.loadingImage);

        // The image's drawable is cast to a LayerDrawable whose first layer must be a
        // RotateDrawable; animating its level from 0 to 10000 turns it through its full configured
        // rotation once every 3.6 seconds, repeating forever.
        LayerDrawable icon = (LayerDrawable) imageView.getDrawable();
        ObjectAnimator rotation = ObjectAnimator.ofInt((RotateDrawable) icon.getDrawable(0), "level", 0, 10000);
        rotation.setDuration(3600);
        rotation.setRepeatCount(ObjectAnimator.INFINITE);
        rotation.setRepeatMode(ObjectAnimator.RESTART);
        rotation.start();

        // show() both builds and displays the dialog, and the result is kept so later callbacks
        // can dismiss it.
        alertDialog = alertDialogBuilder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Runs the save only while Fetch is disabled; otherwise the tap does nothing. The task's
     * callbacks re-enable the buttons and close the dialog.
     */
    public void clickOK(View view) {
        if (!buttonServerOK.isEnabled()) {
            loadingDialogMaker();
            // doInBackground does not read the string argument.
            new SaveOperation().execute("");
        }
    }

    /*****************************************
     ********** Port Check Operation *********
     ****************************************/

    // Check the port validation Maker
    public void helperPortuKontrol() {
        AndroidNetworking.get("http://" + messageServerIP + ":" + messageServerPort + "/api/Helper/")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("helperPortResponse", String.valueOf(response));

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();

                        _messageServerPort = messageServerPort + "/api/helper";
                        editor.putString("_messageServerPort", _messageServerPort);
                        editor.commit();

                        fetchOperation();
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("helperPortError", "triggered");
                        Log.e("ERROR", "http://" + messageServerIP + ":" + messageServerPort + "/api/helper/");
                        Log.e("helperPortError", "onError errorCode : " + error.getErrorCode());
                        Log.e("helperPortError", "onError errorBody : " + error.getErrorBody());
                        Log.e("helperPortError", "onError errorDetail : " + error.getErrorDetail());
                        error.printStackTrace();

                        // A failed probe leaves Save disabled and Fetch enabled, so the user can
                        // correct the address and retry; the toast is the only message shown.
                        buttonOK.setEnabled(false);
                        buttonServerOK.setEnabled(true);

                        Toast.makeText(SettingsActivity.this, "Message Server Connection Error", Toast.LENGTH_LONG).show();

                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        alertDialog = null;
                    }
                });
    }

    // Clear the editText
    public void clearServer(View view) {
        // Empties the IP field; once data has been fetched, this also triggers the change warning.
        textServerIP.setText("");
    }

    // Fetch Operation for Configuration Page
    private void fetchOperation() {

        try {
            AndroidNetworking.post("http://" + messageServerIP + ":" + _messageServerPort)
                    .addBodyParameter("query", "baseconfig")
                    .addBodyParameter("serial", "111")
                    .addHeaders("Content-Type", "application/json")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                        // Logs the timing and the received byte count for each response.
                        Log.d("", "--> Response Time : " + timeTakenInMillis);
                        Log.d("", "--> Received : " + bytesReceived);
                    })
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("fetchOperationRes", String.valueOf(response));
                            pageController(response);
                        }

                        @Override
                        public void onError(ANError error) {
                            Log.e("fetchOperationError", String.valueOf(error));
                            Log.d("fetchOperationError", "onError errorCode : " + error.getErrorCode());
                            Log.d("fetchOperationError", "onError errorBody : " + error.getErrorBody());
                            Log.d("fetchOperationError", "onError errorDetail : " + error.getErrorDetail());
                            error.printStackTrace();

                            // On failure the same recovery as the probe applies, but without a
                            // toast.
                            buttonOK.setEnabled(false);
                            buttonServerOK.setEnabled(true);

                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            alertDialog = null;
                        }

                    });
        } catch (Exception e) {
            // Only exceptions thrown while building or queuing the request land here; network and
            // HTTP failures arrive in onError instead.
            e.printStackTrace();
        }

    }

    // Populate
    private void pageController(String response) {
        // Parse data received from server
        try {
            // The reply must be a JSON array whose first three objects hold TicketType, Terminal
            // and Department arrays, each element an object with a Name string, such as
            // [{"TicketType":[{"Name":"A"}]},{"Terminal":[...]},{"Department":[...]}]. A missing
            // index or key throws JSONException and sends control to the catch below.
            JSONArray responseArray = new JSONArray(response);

            // Populate Ticket Type
            JSONArray alrenoTicketType = responseArray.getJSONObject(0).getJSONArray("TicketType");

            // An empty array from the server gives an empty spinner array and adapter, and parsing
            // still succeeds.
            spinnerTicketType = new String[alrenoTicketType.length()];

            String singleValueTicketType;
            for (int i = 0; i < alrenoTicketType.length(); i++) {
                singleValueTicketType = alrenoTicketType.getJSONObject(i).getString("Name");
                spinnerTicketType[i] = singleValueTicketType;
            }

            // The two view methods are swapped: the closed spinner uses the drop-down view with
            // start gravity, while the open list rows use the normal view centered. Both layouts
            // are dropdown_item here, so only the gravity differs.
            adapterTicketType = new ArrayAdapter(SettingsActivity.this, R.layout.dropdown_item, spinnerTicketType) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setGravity(Gravity.START);
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setGravity(Gravity.CENTER);
                    return view;
                }
            };

            adapterTicketType.setDropDownViewResource(R.layout.dropdown_item);

            // Populate Terminal
            JSONArray alrenoTerminal = responseArray.getJSONObject(1).getJSONArray("Terminal");

            spinnerTerminal = new String[alrenoTerminal.length()];

            String singleValueTerminal;
            for (int i = 0; i < alrenoTerminal.length(); i++) {
                singleValueTerminal = alrenoTerminal.getJSONObject(i).getString("Name");
                spinnerTerminal[i] = singleValueTerminal;
            }

            adapterTerminal = new ArrayAdapter(SettingsActivity.this, R.layout.dropdown_item, spinnerTerminal) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setGravity(Gravity.START);
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setGravity(Gravity.CENTER);
                    return view;
                }
            };

            adapterTerminal.setDropDownViewResource(R.layout.dropdown_item);

            // Populate Department
            JSONArray alrenoDepartment = responseArray.getJSONObject(2).getJSONArray("Department");

            spinnerDepartment = new String[alrenoDepartment.length()];

            String singleValueDepartment;
            for (int i = 0; i < alrenoDepartment.length(); i++) {
                singleValueDepartment = alrenoDepartment.getJSONObject(i).getString("Name");
                spinnerDepartment[i] = singleValueDepartment;
            }

            adapterDepartment = new ArrayAdapter(SettingsActivity.this, R.layout.dropdown_item, spinnerDepartment) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setGravity(Gravity.START);
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setGravity(Gravity.CENTER);
                    return view;
                }
            };

            adapterDepartment.setDropDownViewResource(R.layout.dropdown_item);

            // Only after all three lists parse does the screen count as fetched; the change flags
            // are cleared so the next address edit warns again.
            isFetched = true;

            // First false the checkpoint
            isIPChangeQuestioned = false;
            isPortChangeQuestioned = false;

            /*Buttons Arrangement*/
            // Enable Main Button
            buttonOK.setEnabled(true);
            // From here on, Save is enabled and Fetch disabled until a server field changes and
            // its warning is acknowledged.
            buttonServerOK.setEnabled(false);

            // New fragments are built each time and the adapter is cleared first, so repeated
            // fetches replace the pages rather than append to them. Page order is ESSENTIALS at 0,
            // CONFIGURATION at 1 and TIP at 2, and SaveOperation relies on these positions.
            tabConfiguration = new TabConfiguration();
            tabEssentials = new TabEssentials();
            tabTip = new TabTip();

            viewPagerAdapter.clear();
            viewPagerAdapter.addFragment(tabEssentials, "ESSENTIALS");
            viewPagerAdapter.addFragment(tabConfiguration, "CONFIGURATION");
            viewPagerAdapter.addFragment(tabTip, "TIP");

            // Assign the adapter after a short delay, then show the tab layout
            viewPager.postDelayed(() -> viewPager.setAdapter(viewPagerAdapter), 100);

            tabLayout.setVisibility(View.VISIBLE);

            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;

        } catch (JSONException e) {
            // For a malformed reply the data is not marked fetched, Save stays disabled and Fetch
            // is re-enabled for another try.
            e.printStackTrace();

            buttonOK.setEnabled(false);
            buttonServerOK.setEnabled(true);

            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }
    }

    // Save Operation
    private class SaveOperation extends AsyncTask<String, Void, Boolean> {

        /**
         * errorCode stays 0 and errorMessage stays "NULL" unless a validation step fails, so an
         * unexpected exception produces the toast "#0: NULL".
         */
        private int errorCode = 0;
        /**
         * Codes shown to the user as "#1", "#2" or "#3" in the failure toast.
         */
        private final int MESSAGE_SERVER_FIELD_LENGTH = 1, ANOTHER_FIELD_LENGTH = 2, TIP_TYPE_FIELD_LENGTH = 3;

        private String errorMessage = "NULL";

        /**
         * Cleared when any tip field fails to parse as an integer; it only matters when tips are
         * enabled.
         */
        private boolean isTipsListOK = true;

        // Read the form values from the tabs
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            buttonOK.setEnabled(false);
            buttonServerOK.setEnabled(false);

            messageServerIP = textServerIP.getText().toString().trim().replace(" ", "");
            messageServerPort = textServerPort.getText().toString().trim().replace(" ", "");

            // Moves the pager to each page in turn before looking up views by id on the pager,
            // which searches only the page views it currently holds; the lookups follow page
            // positions 0, 1 and 2.
            viewPager.setCurrentItem(0, true);

            EditText merchantName = viewPager.findViewById(R.id.merchantName);
            EditText merchantSiteID = viewPager.findViewById(R.id.merchantSiteID);
            EditText merchantKey = viewPager.findViewById(R.id.merchantKey);

            viewPager.setCurrentItem(1, true);

            EditText paymentType = viewPager.findViewById(R.id.paymentType);
            Spinner terminalName = viewPager.findViewById(R.id.terminalName);
            Spinner departmentName = viewPager.findViewById(R.id.departmentName);
            Spinner ticketType = viewPager.findViewById(R.id.ticketType);

            Switch fullReceipt = viewPager.findViewById(R.id.fullReceipt);

            viewPager.setCurrentItem(2, true);

            EditText tipType = viewPager.findViewById(R.id.tipType);

            Switch switchTip = viewPager.findViewById(R.id.isTipOK);

            // Reads the tip input fields from a static list on TabTip. Each value is parsed as an
            // integer and written back as text, so "05" becomes "5"; an empty or non-numeric field
            // is skipped and marks the list invalid. Three fields holding 10, 15 and 20 give the
            // stored string "10||15||20".
            List<EditText> editTextList = TabTip.editTextList;

            List<String> stringList = new ArrayList<>();

            for (int i = 0; i < editTextList.size(); i++) {
                try {
                    stringList.add(String.valueOf(Integer.parseInt(editTextList.get(i).getText().toString())));
                } catch (NumberFormatException e) {
                    isTipsListOK = false;
                }
            }

            tipsList = TextUtils.join("||", stringList);

            // Trimmed values go to the static fields, and the tidied text is written back into the
            // form below, so the form shows exactly what will be saved.
            _merchantName = merchantName.getText().toString().trim();
            _merchantSiteID = merchantSiteID.getText().toString().trim();
            _merchantKey = merchantKey.getText().toString().trim();

            SettingsActivity.paymentType = paymentType.getText().toString().trim();

            SettingsActivity.tipType = tipType.getText().toString().trim();

            SettingsActivity.terminalName = terminalName.getSelectedItem().toString();
            SettingsActivity.departmentName = departmentName.getSelectedItem().toString();
            SettingsActivity.ticketType = ticketType.getSelectedItem().toString();

            SettingsActivity.fullReceipt = fullReceipt.isChecked();

            SettingsActivity.isTipOK = switchTip.isChecked();

            /*****************************************
             ***** Clear Un-necessary Whitespaces ****
             ****************************************/

            if (!textServerIP.getText().toString().equals(messageServerIP)) {
                textServerIP.setText(messageServerIP);
            }

            if (!textServerPort.getText().toString().equals(messageServerPort)) {
                textServerPort.setText(messageServerPort);
            }

            merchantName.setText(_merchantName);
            merchantSiteID.setText(_merchantSiteID);
            merchantKey.setText(_merchantKey);

            paymentType.setText(SettingsActivity.paymentType);

            tipType.setText(SettingsActivity.tipType);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Checks run in order and stop at the first failure: server IP and port must be
                // non-empty (code 1); then every merchant and selection field must be non-empty
                // and, when tips are on, every tip field numeric (code 2); then a tip type is
                // needed when tips are on (code 3). With tips off, an empty tip type passes.
                if (messageServerIP.length() > 0 && messageServerPort.length() > 0) {
                    if (_merchantName.length() > 0 && _merchantSiteID.length() > 0 && _merchantKey.length() > 0 &&
                            paymentType.length() > 0 && terminalName.length() > 0 && departmentName.length() > 0 &&
                            ticketType.length() > 0 && (!isTipOK || isTipsListOK)) {
                        boolean isTipOperationOK = !isTipOK || tipType.length() > 0;

                        if (isTipOperationOK) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPref.edit();

                            editor.putString("messageServerIP", messageServerIP);
                            editor.putString("messageServerPort", messageServerPort);

                            editor.putString("merchantName", _merchantName);
                            editor.putString("merchantSiteID", _merchantSiteID);
                            editor.putString("merchantKey", _merchantKey);

                            editor.putString("paymentType", paymentType);
                            editor.putString("terminalName", terminalName);
                            editor.putString("departmentName", departmentName);
                            editor.putString("ticketType", ticketType);

                            // When tips are off the stored list is blanked, while the tip type
                            // text is stored either way.
                            if (isTipOK) {
                                editor.putString("tipsList", tipsList);
                            } else {
                                editor.putString("tipsList", "");
                            }

                            editor.putString("tipType", tipType);

                            editor.putBoolean("fullReceipt", fullReceipt);
                            editor.putBoolean("isTipOK", isTipOK);

                            // commit() writes synchronously on this background thread, so the
                            // preferences are stored before onPostExecute starts MainActivity.
                            editor.commit();
                        } else {
                            errorCode = TIP_TYPE_FIELD_LENGTH;
                            errorMessage = "Fill the tip type field or disable Tip System";
                            return false;
                        }

                    } else {
                        errorCode = ANOTHER_FIELD_LENGTH;
                        errorMessage = "Fill all the blanks in the form";
                        return false;
                    }
                } else {
                    errorCode = MESSAGE_SERVER_FIELD_LENGTH;
                    errorMessage = "Please be careful about Message Server IP and Port";
                    return false;
                }
                // If success
                return true;
            } catch (Exception e) {
                // Any exception is swallowed and reported as a failure with the default code 0.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Both outcomes leave Save enabled and Fetch disabled, so a failed save can be
            // corrected and retried without fetching again.
            super.onPostExecute(aBoolean);
            /*Buttons Arrangement*/
            // Enable Main Button
            buttonOK.setEnabled(true);
            buttonServerOK.setEnabled(false);

            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;

            // Success opens MainActivity without finishing this one; failure shows a toast such as
            // "#2: Fill all the blanks in the form".
            if (aBoolean) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(SettingsActivity.this, "#" + errorCode + ": " + errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
