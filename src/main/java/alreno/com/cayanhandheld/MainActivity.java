/*
 * Runs the PIN login screen, locked to portrait with the screen kept on. clickLogin shows a
 * spinning loading dialog and asks the configured server for a password-grant access token.
 * fetchUser then sends a GraphQL getUser query carrying that bearer token and the PIN. finishLogin
 * closes the dialog and either opens TicketsActivity or clears the PIN and shows an error. Server
 * host and ports are re-read from default SharedPreferences on every resume, and
 * helperPortuKontrol probes the helper endpoint there. The single alertDialog field is shared by
 * the settings-password and loading dialogs, and Countly events record the outcome of each step.
 */
package alreno.com.cayanhandheld;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.Countly;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * PIN input view; it is emptied on every resume and after every failed login.
     */
    private EditText pinText;
    /**
     * pin is the typed PIN with spaces removed and is read later by fetchUser. messageServerIP and
     * messageServerPort form the base URL for the token, GraphQL and helper calls.
     * _messageServerPort is a port-plus-path string used by checkConnection.
     */
    private String pin, messageServerPort, messageServerIP,_messageServerPort;
    /**
     * When 1, a failed login reports a missing license; otherwise it reports a connection error.
     * It keeps its value across attempts and is changed only by checkConnection and
     * fetchAccessToken.
     */
    private Integer license = 0;
    /**
     * Last status string received from checkConnection; it is forwarded to fetchAccessToken.
     */
    private String isLoggedIn = "NOK";
    /**
     * The one dialog this screen tracks. Every method that shows or closes a dialog dismisses it
     * and sets it to null first, so an old dialog is never left orphaned.
     */
    private AlertDialog alertDialog;
    /**
     * User name taken from the getUser response; finishLogin treats the value "*" as a wrong PIN.
     */
    private String user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.alreNoRedDark));
        }
        // Keeps the display awake for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Sets 30-second connect, read and write timeouts for every AndroidNetworking request.
        // initialize must run before any request this class makes.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);


        pinText = findViewById(R.id.pin);

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }

    @Override
    public void onResume() {
        // Clears any earlier PIN so it is not shown again when the screen returns to the
        // foreground.
        pinText.setText("");


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Re-reading on each resume means values changed in SettingsActivity take effect without a
        // restart; the defaults apply only when nothing has been saved.
        messageServerIP = prefs.getString("messageServerIP", "demo.example");
        messageServerPort = prefs.getString("messageServerPort", "9000");
        // Stays empty until a helperPortuKontrol call has succeeded at least once.
        _messageServerPort = prefs.getString("_messageServerPort", "");



        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;

        // Runs asynchronously on every resume; only a successful response changes stored state.
        helperPortuKontrol();

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
    }

    /**
     * Leaving the body empty without calling super swallows the press, so back never leaves the
     * login screen.
     */
    @Override
    public void onBackPressed() {
        // Disable back button
    }


    /**
     * Layout click handler that shows a password dialog. Only an exact text match starts
     * SettingsActivity; any other input shows a toast. Every button closes the dialog.
     */
    public void clickSettings(View view) {

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;

        // Show the Password Dialog
        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        // Together with setCanceledOnTouchOutside(false) below, only the dialog's own buttons can
        // close it.
        builder.setCancelable(false);

        View view1 = getLayoutInflater().inflate(R.layout.dialog_password, null);

        final Button okButton = view1.findViewById(R.id.okButton);
        final Button cancelButton = view1.findViewById(R.id.cancelButton);
        final ImageButton cancelImage = view1.findViewById(R.id.cancelImage);
        final EditText editTextPassword = view1.findViewById(R.id.editTextPassword);

        cancelButton.setOnClickListener(v -> {
            // The lambda reads the alertDialog field at click time, and builder.show() below has
            // already assigned it by then.
            alertDialog.dismiss();
            alertDialog = null;
        });

        cancelImage.setOnClickListener(v -> {
            alertDialog.dismiss();
            alertDialog = null;
        });

        okButton.setOnClickListener(v -> {
            if (editTextPassword.getText().toString().equals("<settings-password>")) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(MainActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();
            }
            alertDialog.dismiss();
            alertDialog = null;
        });

        builder.setView(view1);
        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Strips all spaces, so " 12 34 " becomes "1234". Empty input only shows a toast and sends no
     * request. Passing "OK" makes fetchAccessToken go straight to the token request.
     */
    public void clickLogin(View view){

        // Remove all the spaces
        pin = pinText.getText().toString().trim().replace(" ", "");

        if(pin.length() > 0) {
            loadingDialogMaker();
            fetchAccessToken("OK");
        }
        else
            Toast.makeText(MainActivity.this, "Please Insert a Pin", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Replaces any open dialog with a non-cancellable spinner. It stays up until finishLogin
     * dismisses it at the end of the login chain.
     */
    private void loadingDialogMaker(){

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        builder.setView(view);

        // - Get loading image view and continuously rotate it
        ImageView loadingImage = view.findViewById(R.id.loadingImage);
        // The casts require the layout image to be a LayerDrawable whose first layer is a
        // RotateDrawable; any other drawable throws ClassCastException.
        LayerDrawable layerDrawable = (LayerDrawable) loadingImage.getDrawable();
        RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.getDrawable(0);
        // A RotateDrawable maps level 0 to 10000 onto its full from-to angle range, so the spinner
        // makes one full sweep every 3.6 seconds and restarts forever.
        ObjectAnimator animator = ObjectAnimator.ofInt(rotateDrawable, "level", 0, 10000);
        animator.setDuration(3600);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.start();

        // Show the Dialog
        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Posts query=conn to the helper path and passes the response body on as the status string. A
     * body of "OK" starts the token request, "NOK-L" or "NOK-G" set license, and any other body
     * ends in a failed login.
     */
    private void checkConnection(){

        // Resets the flag so that only this round's answer decides whether the failure message
        // mentions a license.
        license = 0;

        AndroidNetworking.post("http://"+ messageServerIP +":"+ _messageServerPort)
                .addBodyParameter("query", "conn")
                .addBodyParameter("serial", "android_id")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                    Log.d("", "--> Response Time : " + timeTakenInMillis);
                    Log.d("", "--> Received : " + bytesReceived);
                })
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        isLoggedIn = response;
                        fetchAccessToken(isLoggedIn);
                    }

                    @Override
                    public void onError(ANError error) {
                        isLoggedIn = "NOK";
                        fetchAccessToken(isLoggedIn);
                        finishLogin(false);
                    }
                });

    }


    /**
     * With "OK" this requests a token and chains into fetchUser. Any other value records a failure
     * and calls finishLogin(false). "NOK-L" sets license to 1, "NOK-G" sets it to 0, and any other
     * value leaves it unchanged.
     */
    public void fetchAccessToken(String param) {

        if (param.equals("OK")) {

            // Form-encoded password-grant request to /Token; a successful reply must be JSON
            // containing access_token.
            AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/Token")
                    .addBodyParameter("grant_type", "password")
                    .addBodyParameter("username", "cayan")
                    .addBodyParameter("password", "<api-password>")
                    .addBodyParameter("client_id", "cayan")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                        Log.d("", "--> Response Time : " + timeTakenInMillis);
                        Log.d("", "--> Received : " + bytesReceived);
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {

                                // getString throws JSONException when access_token is missing,
                                // which sends control to the catch block below.
                                String authToken = response.getString("access_token");
                                Log.d("Token", "Access token received");
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.putString("access_token", authToken);
                                editor.remove("handTerminalID");

                                // commit writes synchronously, so the token is on disk before the
                                // next request starts.
                                editor.commit();

                                Map<String, String> segments_login_auth = new HashMap<>();
                                segments_login_auth.put("action","done");
                                segments_login_auth.put("reduce","token_received");
                                Countly.sharedInstance().recordEvent("ME263", segments_login_auth, 1);

                                // The loading dialog stays open, because fetchUser's own outcome
                                // is what calls finishLogin.
                                fetchUser(authToken);
                            } catch (JSONException e) {
                                // With license at 0 this also shows a "Connection Error" toast,
                                // next to the parse-error toast below.
                                finishLogin(false);
                                Log.e("Token", "Could not parse malformed JSON");
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, "Access Token could not be parsed", Toast.LENGTH_LONG).show();

                                Map<String, String> segments_login_auth = new HashMap<>();
                                segments_login_auth.put("action","not_done");
                                segments_login_auth.put("reduce","could_not_parse_json");
                                Countly.sharedInstance().recordEvent("ME263", segments_login_auth, 1);
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            finishLogin(false);
                            Log.e("Token", "Access Token fetching is failed");
                            anError.printStackTrace();
                            Map<String, String> segments_login_auth = new HashMap<>();
                            segments_login_auth.put("action","not_done");
                            segments_login_auth.put("reduce","fetching_failed");
                            Countly.sharedInstance().recordEvent("ME263", segments_login_auth, 1);
                            Toast.makeText(MainActivity.this, "Access Token fetching is failed", Toast.LENGTH_LONG).show();
                        }
                    });
        }
        else {

            // For example, "NOK-L" leads to "License is not found", while a plain "NOK" keeps
            // whatever license value the previous attempt left.
            if(param.equals("NOK-L"))
                license = 1;

            if(param.equals("NOK-G"))
                license = 0;

            Map<String, String> segments_login_auth = new HashMap<>();
            segments_login_auth.put("action","not_done");
            segments_login_auth.put("reduce","not_ok");
            Countly.sharedInstance().recordEvent("ME263", segments_login_auth, 1);

            finishLogin(false);
        }
    }


    /**
     * Sends the pin field in a GraphQL getUser query aliased as name, so the answer arrives as
     * data.name with name and userRole.name. Every failure path ends in finishLogin(false).
     */
    public void fetchUser(String authToken) {

        try {

            // Escape the PIN so it cannot break out of the GraphQL string literal
            String escapedPin = pin.replace("\\", "\\\\").replace("\"", "\\\"");
            // For example, a PIN of 12"3 is sent as pin:"12\"3".
            String query = "query m {name:getUser(pin:\"" + escapedPin + "\"){name,userRole{name}}}";

            JSONObject requestObject = new JSONObject();
            requestObject.put("query", query);
            // Logs the full GraphQL endpoint URL at error level.
            Log.e("TEST", "http://" + messageServerIP + ":" + messageServerPort + "/api/graphql");

            AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                    .addJSONObjectBody(requestObject)
                    .addHeaders("Authorization", "Bearer " + authToken )
                    .addHeaders("Content-Type", "application/json" )
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) -> {
                        Log.d("", "--> Response Time : " + timeTakenInMillis);
                        Log.d("", "--> Received : " + bytesReceived);
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {

                                // Any missing level, such as a null data field, throws; the broad
                                // catch below then turns it into a failed login.
                                JSONObject data= response.getJSONObject("data");
                                JSONObject name = data.getJSONObject("name");
                                JSONObject userRole = name.getJSONObject("userRole");

                                // GET Account Name
                                user = name.getString("name");

                                // Save the User Name on the Shared Preference
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.putString("user", user);
                                editor.putString("userrole", userRole.getString("name"));
                                editor.commit();

                                Map<String, String> segments_login_pin = new HashMap<>();
                                segments_login_pin.put("action","done");
                                segments_login_pin.put("reduce","true");
                                Countly.sharedInstance().recordEvent("ME264", segments_login_pin, 1);
                                // This is the only call of finishLogin(true), and it happens just
                                // after user has been set.
                                finishLogin(true);


                            } catch (Exception e) {
                                finishLogin(false);
                                Log.e("GetUser", "Could not parse malformed JSON");
                                e.printStackTrace();
                                Map<String, String> segments_login_pin = new HashMap<>();
                                segments_login_pin.put("action","not_done");
                                segments_login_pin.put("reduce","could_not_parse_json");
                                Countly.sharedInstance().recordEvent("ME264", segments_login_pin, 1);
                                Toast.makeText(MainActivity.this, "User Log response could not be parsed", Toast.LENGTH_LONG).show();

                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            finishLogin(false);
                            Log.e("ME264 errorCode",String.valueOf(anError.getErrorCode()));
                            Log.e("ME264 errorBody",String.valueOf(anError.getErrorBody()));
                            Log.e("ME264 errorDetail",String.valueOf(anError.getErrorDetail()));


                            anError.printStackTrace();
                            Map<String, String> segments_login_pin = new HashMap<>();
                            segments_login_pin.put("action","not_done");
                            // The error detail goes into the event segment with a "+" prefix.
                            segments_login_pin.put("reduce","+" + anError.getErrorDetail());
                            Countly.sharedInstance().recordEvent("ME264", segments_login_pin, 1);
                            Toast.makeText(MainActivity.this, "User logging is failed", Toast.LENGTH_LONG).show();
                        }
                    });

        }
        catch (Exception e) {
            e.printStackTrace();
            finishLogin(false);
            Map<String, String> segments_get_user = new HashMap<>();
            segments_get_user.put("action", "not_done");
            segments_get_user.put("reduce", "+" + e.getMessage());
            Countly.sharedInstance().recordEvent("ME264", segments_get_user, 1);
            Toast.makeText(MainActivity.this, "User logging is failed", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Always dismisses the loading dialog first. With true, a user of "*" means a wrong PIN; any
     * other name is saved and TicketsActivity starts. With false, license 1 shows a license error
     * and anything else shows a connection error. Every failure outcome clears the PIN.
     */
    public void finishLogin(Boolean param) {

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;

        if (param) {
            // user is non-null here, because the only caller that passes true sets it first.
            if (!user.equals("*")) {

                // Update Login Info
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("user", user);
                editor.commit();
                // Start Ticket List Activity
                Intent intent = new Intent(getApplicationContext(), TicketsActivity.class);
                startActivity(intent);
            }
            else {
                // Clear Login Info
                EditText pinText = findViewById(R.id.pin);
                pinText.setText("");
                pin = "";
                Toast.makeText(MainActivity.this, "Wrong PIN", Toast.LENGTH_LONG).show();
                Log.e("LOGIN", "PIN Error");

                Map<String, String> segments_login_access = new HashMap<>();
                segments_login_access.put("action","not_done");
                segments_login_access.put("reduce","pin_error");
                Countly.sharedInstance().recordEvent("ME265", segments_login_access, 1);
            }
        }
        else {
            // license still holds whatever the last status string set, so after a "NOK-L" a later
            // failure also reports a missing license until something resets the flag.
            if(license == 1) {

                // Clear Login Info
                EditText pinText = findViewById(R.id.pin);
                pinText.setText("");
                pin = "";


                // Display Login Error
                Toast.makeText(MainActivity.this, "License is not found", Toast.LENGTH_LONG).show();

                Map<String, String> segments_login_access = new HashMap<>();
                segments_login_access.put("action","not_done");
                segments_login_access.put("reduce","license_error");
                Countly.sharedInstance().recordEvent("ME265", segments_login_access, 1);
            }
            else {

                // Clear Login Info
                EditText pinText = findViewById(R.id.pin);
                pinText.setText("");
                pin = "";

                // Display Login Error
                Toast.makeText(MainActivity.this, "Connection Error", Toast.LENGTH_LONG).show();

                Map<String, String> segments_login_access = new HashMap<>();
                segments_login_access.put("action","not_done");
                segments_login_access.put("reduce","connection_error");
                Countly.sharedInstance().recordEvent("ME265", segments_login_access, 1);
            }
        }
    }

    // Checks whether the helper endpoint is reachable and stores its path
    public void helperPortuKontrol(){

        Log.e("helperPortuKontrol TEST", "http://" + messageServerIP + ":" + messageServerPort + "/api/helper/");

        AndroidNetworking.get("http://" + messageServerIP + ":" + messageServerPort + "/api/helper/")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("helperPortuKontrol", String.valueOf(response));

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

                        _messageServerPort = messageServerPort + "/api/helper";
                        editor.putString("_messageServerPort", _messageServerPort);
                        editor.commit();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("helperPortuError", "triggered");
                        Log.e("ERROR", "http://" + messageServerIP + ":" + messageServerPort + "/api/helper/");
                        Log.e("helperportu errorCode",String.valueOf(anError.getErrorCode()));
                        Log.e("helperportu errorBody",String.valueOf(anError.getErrorBody()));
                        Log.e("helperportu errorDetail",String.valueOf(anError.getErrorDetail()));
                        anError.printStackTrace();
                    }
                });

    }

}
