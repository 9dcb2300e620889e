/*
 * Shows the open tickets fetched from a GraphQL endpoint as a searchable, refreshable list or
 * two-column grid, and opens PaymentsActivity for a chosen ticket. Startup runs a fixed chain:
 * onCreate builds the views, initRecyclerViews ends by calling helperPortuKontrol, whose success
 * calls initTerminal, which registers the terminal if needed and then calls initTickets. A failure
 * of the first probe or of the ticket request closes the activity. Loaded tickets live in
 * ticketsList, and ticketsFilteredList holds what was last handed to the adapter. One static
 * alertDialog field holds whichever dialog is current, either the loading spinner or the logout
 * prompt, and every writer dismisses the old one before replacing it.
 */
package alreno.com.cayanhandheld;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.Countly;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsActivity extends AppCompatActivity
{
    private EditText searchBar;
    private RecyclerView recyclerView;
    private TicketsAdapter mAdapter;
    private TextView emptyView;
    private TextView userText;
    /**
     * Every ticket from the last successful load. It is cleared and refilled in place on each
     * response.
     */
    private ArrayList<TicketModel> ticketsList;
    /**
     * The tickets last given to the adapter. After a load or an empty search it is the same object
     * as ticketsList, so sorting it also reorders ticketsList. A non-empty search replaces it with
     * a new list.
     */
    private ArrayList<TicketModel> ticketsFilteredList;
    private SwipeRefreshLayout swipeContainer;
    private ImageView grid_icon;
    private ImageView list_icon;
    /**
     * Static, so the current manager is reachable without an activity reference. It is replaced
     * each time the layout switches between one and two columns.
     */
    public static LinearLayoutManager layoutManager;
    /**
     * Shared slot for the one tracked dialog, whether loading spinner or logout prompt. It is
     * static so the static AlertDismisser class can reach it. Each writer dismisses what is stored
     * there before storing a new dialog.
     */
    public static AlertDialog alertDialog = null;
    private FloatingActionButton actionButton;
    private String ticketType;
    private String departmentName;
    private String terminalName;
    private String handTerminalID;
    private String messageServerIP;
    private String messageServerPort;
    /**
     * Written by helperPortuKontrol as messageServerPort plus a helper path. Requests in this
     * class still build their URLs from messageServerPort.
     */
    private String _messageServerPort;
    /**
     * Read from the same user preference as the user field, and sent as the user argument when
     * registering the terminal.
     */
    private String _username;
    private String user;
    private String access_token;
    /**
     * Calculation name that counts as a tip. Calculations with exactly this name go to the tip
     * total instead of the listed calculations.
     */
    private String tipType;
    /**
     * True for the two-column grid and false for the single-column list. It is persisted under the
     * isGrid preference.
     */
    private boolean isGrid;
    /**
     * Set true at the end of onCreate so the first onResume does not start a second load while the
     * startup chain is already fetching. onPause clears it, so every later resume reloads.
     */
    private boolean isStarted=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A dialog left in the static field by an earlier instance could still be on screen, so it
        // is dismissed before this instance shows its own.
        if (alertDialog != null)
        {
            if (alertDialog.isShowing())
            {
                alertDialog.dismiss();
            }
        }
        alertDialog=null;

        // The spinner goes up at once, before any request is made, and stays until one of the load
        // paths dismisses it.
        loadingDialogMaker();

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.alreNoRedDark));
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Five-minute connect, read and write timeouts apply to every AndroidNetworking request
        // made from here on. The library is initialised again on every onCreate.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(),okHttpClient);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ticketType = sharedPrefs.getString("ticketType", "");
        departmentName = sharedPrefs.getString("departmentName", "");
        terminalName = sharedPrefs.getString("terminalName", "");
        // N/A marks a terminal that is not yet registered, and initTerminal compares against this
        // exact string.
        handTerminalID = sharedPrefs.getString("handTerminalID", "N/A");
        messageServerIP = sharedPrefs.getString("messageServerIP", "androiddemo.alreno.com");
        messageServerPort = sharedPrefs.getString("messageServerPort", "9000");
        _messageServerPort = sharedPrefs.getString("_messageServerPort", "");
        _username = sharedPrefs.getString("user", "");
        user = sharedPrefs.getString("user", "");
        access_token = sharedPrefs.getString("access_token", "");
        isGrid = sharedPrefs.getBoolean("isGrid", false);
        tipType = sharedPrefs.getString("tipType", "");

        emptyView = findViewById(R.id.empty_view);
        recyclerView = findViewById(R.id.ticketsList);
        searchBar = findViewById(R.id.searchBar);
        swipeContainer = findViewById(R.id.swipeContainer);
        list_icon = findViewById(R.id.list_icon);
        grid_icon = findViewById(R.id.grid_icon);
        actionButton = findViewById(R.id.floatingActionButton);
        userText = findViewById(R.id.userText);
        userText.setText(String.format("%s", user));

        searchBar.setText("");
        // Each edit reruns filter on the full text. This includes code that clears the field, so
        // clearing always restores the whole list.
        searchBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                filter(s.toString());
            }
        });
        // Handles taps on the search field's compound drawables: the right one clears the text,
        // and the left one opens payments when exactly one ticket matches. Returning true consumes
        // the touch, so the field's own touch handling is skipped for that tap.
        searchBar.setOnTouchListener((v, event) ->
        {
            // These are indexes into getCompoundDrawables, which returns the drawables in the
            // order left, top, right, bottom.
            final int DRAWABLE_LEFT = 0;
            final int DRAWABLE_RIGHT = 2;
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                int touchX = (int) event.getX();
                int touchY = (int) event.getY();
                Rect bounds = searchBar.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds();
                Rect leftBounds = searchBar.getCompoundDrawables()[DRAWABLE_LEFT].getBounds();
                // A fixed pixel size that shifts the touch point so it can be tested against the
                // drawable's bounds rectangle rather than the whole field.
                int drawableSize = 24;
                // Distance from the touch to the right edge, less 24. With width 600 and touchX
                // 590 this is -14, which the check below lifts to 10.
                int boundaryXRight = searchBar.getWidth() - (touchX + drawableSize);
                // With touchX 30 this is 6. With touchX 10 it is -14, which becomes 10 below.
                int boundaryXLeft = touchX - drawableSize;
                // With touchY 40 this is 16. Any result at or below 0 is replaced by touchY itself
                // instead of being offset.
                int boundaryY = touchY - drawableSize;
                if (boundaryXRight <= 0)
                {
                    boundaryXRight += drawableSize;
                }
                if (boundaryXLeft <= 0)
                {
                    boundaryXLeft += drawableSize;
                }
                if (boundaryY <= 0)
                {
                    boundaryY = touchY;
                }

                // Clearing the text fires the TextWatcher, so filter runs again and shows the full
                // list.
                if (bounds.contains(boundaryXRight, boundaryY))
                {
                    searchBar.setText("");
                    return true;
                }
                else if (leftBounds.contains(boundaryXLeft, boundaryY))
                {
                    // Only an unambiguous match navigates. With zero or several matches the tap is
                    // still consumed and nothing else happens.
                    if(ticketsFilteredList.size() == 1)
                    {
                        Intent asd = new Intent(getApplicationContext(), PaymentsActivity.class);
                        // PaymentsActivity receives the ticket id, as a string, under the id
                        // extra.
                        asd.putExtra("id",ticketsFilteredList.get(0).getTicketID());
                        startActivity(asd);
                    }

                    return true;
                }
            }
            return false;
        });
        // The keyboard's search action and a hardware Enter press both refilter with the current
        // text, then open the ticket if exactly one matches.
        searchBar.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                filter(searchBar.getText().toString());
                if(ticketsFilteredList.size() == 1)
                {
                    Intent asd = new Intent(getApplicationContext(), PaymentsActivity.class);
                    asd.putExtra("id",ticketsFilteredList.get(0).getTicketID());
                    startActivity(asd);
                }
                return true;
            }
            return false;
        });

        // Both lists must exist before initRecyclerViews, which reads ticketsFilteredList's size.
        // The listeners above only read them later, on user input.
        ticketsList = new ArrayList<>();
        ticketsFilteredList = new ArrayList<>();

        // Starts the whole load chain, because initRecyclerViews ends with helperPortuKontrol.
        initRecyclerViews();
        // Marks the first onResume, which follows directly, as already covered by the load just
        // started.
        isStarted=true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Starts the Countly analytics session for this activity. It is paired with the onStop
        // call below.
        Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Countly.sharedInstance().onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs only on resumes after a pause. It shows the spinner, clears the search and fetches
        // tickets again, skipping the helper probe and terminal registration.
        if(!isStarted)
        {
            loadingDialogMaker();
            searchBar.setText("");
            fetchTimelineAsync();
        }
    }

    @Override
    public void onPause()
    {
        // Clearing the flag makes the next onResume reload.
        isStarted = false;
        // Unless the activity is finishing, the search is cleared now. This also refilters to the
        // full list before the activity goes to the background.
        if (!isFinishing())
            searchBar.setText("");
        super.onPause();
    }

    /**
     * Replaces whatever dialog is in the static field with a non-cancelable spinner, without
     * dismissing the spinner itself. The previous dialog is dismissed first, so repeated calls
     * leave only one tracked dialog on screen.
     */
    private void loadingDialogMaker()
    {
        if (alertDialog != null)
        {
            if (alertDialog.isShowing())
            {
                alertDialog.dismiss();
            }
        }
        alertDialog=null;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_loading, null);
        alertDialogBuilder.setView(dialogView);
        ImageView progress = dialogView.findViewById(R.id.loadingImage);
        // The image's drawable must be a LayerDrawable whose first layer is a RotateDrawable, or
        // these casts throw.
        RotateDrawable rotateDrawable = (RotateDrawable) ((LayerDrawable) progress.getDrawable()).getDrawable(0);
        // Animating level from 0 to 10000 sweeps the RotateDrawable across its full configured
        // angle range. With 3600 ms per sweep, restarting forever, it makes one sweep every 3.6
        // seconds.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(rotateDrawable, "level", 0, 10000);
        objectAnimator.setDuration(3600);
        objectAnimator.setRepeatCount(Animation.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.RESTART);
        objectAnimator.start();
        alertDialog = alertDialogBuilder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Probes the helper endpoint on the message server before anything else is requested. Success
     * records the helper path in preferences and continues to initTerminal. Any error logs the URL
     * and details and closes the activity after 100 ms, so no tickets are loaded without this
     * probe succeeding.
     */
    public void helperPortuKontrol()
    {
        AndroidNetworking.get("http://" + messageServerIP + ":" + messageServerPort + "/api/Helper/")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.e("helperPortResponse", String.valueOf(response));
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        // Stored for other readers of the preference. This class does not use it
                        // to build URLs.
                        _messageServerPort = messageServerPort + "/api/helper";
                        editor.putString("_messageServerPort", _messageServerPort);
                        // commit writes synchronously, so the value is stored before initTerminal
                        // runs.
                        editor.commit();
                        initTerminal();
                    }

                    @Override
                    public void onError(ANError error)
                    {
                        Log.e("helperPortError", "hata verdi");
                        Log.e("helperPortError", "http://" + messageServerIP + ":" + messageServerPort + "/api/Helper/");
                        Log.e("helperPortError", "onError errorCode : " + error.getErrorCode());
                        Log.e("helperPortError", "onError errorBody : " + error.getErrorBody());
                        Log.e("helperPortError", "onError errorDetail : " + error.getErrorDetail());
                        Handler handler = new Handler();
                        handler.postDelayed(() ->
                        {
                            finish();
                        }, 100);
                    }
                });
    }

    @Override
    public void onBackPressed()
    {
        // The logout prompt takes the static dialog slot, so any spinner still showing is
        // dismissed first.
        if (alertDialog != null)
        {
            if (alertDialog.isShowing())
            {
                alertDialog.dismiss();
            }
        }
        alertDialog=null;

        // Back does not leave directly; it asks for confirmation first.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_yes_no, null);
        alertDialogBuilder.setView(dialogView);
        TextView dialogText = dialogView.findViewById(R.id.dialogText);
        Button buttonYes = dialogView.findViewById(R.id.buttonDialogOK);
        Button buttonNo = dialogView.findViewById(R.id.buttonDialogNO);
        dialogText.setText("Are you sure to logout ?");
        // Yes dismisses the prompt at once and closes the activity 100 ms later.
        buttonYes.setOnClickListener(view ->
        {
            Handler handler = new Handler();
            handler.postDelayed(() ->
            {
                finish();
            }, 100);
            if (alertDialog != null)
            {
                if (alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
            }
            alertDialog=null;
        });
        // No only dismisses the prompt and leaves the activity open.
        buttonNo.setOnClickListener(view ->
        {
            if (alertDialog != null)
            {
                if (alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
            }
            alertDialog=null;

        });
        alertDialog = alertDialogBuilder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Registers this device as a terminal when no id is stored, then loads tickets. Every outcome
     * leads to initTickets, including a failed or unparseable registration and any exception while
     * building the request, so registration never blocks the list.
     */
    private void initTerminal()
    {
        Log.e("handTerminalID", handTerminalID);
        try
        {
            // N/A is the default for a missing handTerminalID preference, so this branch runs when
            // no id has been saved yet.
            if(handTerminalID.equals("N/A"))
            {
                // values are quoted and escaped so they cannot break out of the string literals
                String jsonObjectStr = "mutation m{" +
                        "terminalId:registerTerminal(" +
                        "terminal:" + JSONObject.quote(terminalName) + "," +
                        "department:" + JSONObject.quote(departmentName) + "," +
                        "user:" + JSONObject.quote(_username) + "," +
                        "ticketType:" + JSONObject.quote(ticketType) + ")" + "}";
                // The GraphQL document is sent as the query field of a JSON body.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("query", jsonObjectStr);

                // The bearer token read in onCreate is attached to the request, the same way
                // initTickets does it.
                AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                        .addJSONObjectBody(jsonObject)
                        .addHeaders("Authorization", "Bearer " + access_token)
                        .setPriority(Priority.IMMEDIATE)
                        .build()
                        .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache) ->
                        {
                            Log.d("initTerminal", "--> Response Time : " + timeTakenInMillis);
                            Log.d("initTerminal", "--> Received : " + bytesReceived);
                        })
                        .getAsJSONObject(new JSONObjectRequestListener()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                String tag = "registerTerminal";
                                try
                                {
                                    Log.e(tag, response.toString());
                                    JSONObject innerObj = response.getJSONObject("data");
                                    // The terminalId alias in the mutation makes the server's
                                    // result arrive under data.terminalId.
                                    handTerminalID = (String) innerObj.get("terminalId");
                                    Log.e("handTerminalID", handTerminalID);
                                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = sharedPrefs.edit();
                                    // Persisting the id makes later launches skip registration.
                                    editor.putString("handTerminalID", handTerminalID);
                                    editor.commit();
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    // A malformed reply schedules the activity to close, but
                                    // initTickets below still runs.
                                    Handler handler = new Handler();
                                    handler.postDelayed(() ->
                                    {
                                        finish();
                                    }, 100);
                                }
                                initTickets();
                            }

                            @Override
                            public void onError(ANError anError)
                            {
                                // A failed registration still goes on to load tickets with the N/A
                                // id.
                                initTickets();
                            }
                        });
            }
            else
            {
                initTickets();
            }
        }
        catch (Exception e)
        {
            initTickets();
        }
    }

    /**
     * Reformats one timestamp string from inputFormat to outputFormat. If the text does not match,
     * it prints the stack trace and returns null, which initTickets then formats into its date
     * line as the word null.
     */
    public String parseDate(String date, SimpleDateFormat inputFormat, SimpleDateFormat outputFormat)
    {
        Date parsed = null;
        String outputDate = null;
        try
        {
            parsed = inputFormat.parse(date);
            outputDate = outputFormat.format(parsed);
        }
        catch (ParseException pe)
        {
            pe.printStackTrace();
        }
        return outputDate;
    }

    /**
     * Fetches all open tickets and rebuilds both lists and the adapter's contents. It shows the
     * spinner itself, so every caller gets one, whether initTerminal, swipe refresh or onResume.
     * Here the spinner is dismissed only for an empty result or after a parse failure. A network
     * error clears the lists and closes the activity.
     */
    private void initTickets()
    {
        loadingDialogMaker();
        Log.e("initTickets", "started");
        try
        {
            JSONObject jsonObject = new JSONObject();
            // Asks for tickets with isClosed false and end given as the bare word Date. For each
            // ticket it requests calculations, entities, orders with their tags and states, and
            // the ticket's own tags and states. The parser below reads only some of these fields.
            jsonObject.put("query", "query q{" +
                    "ticket:getTickets(" +
                    "end:Date," +
                    "isClosed:false){" +
                    "id," +
                    "type," +
                    "number," +
                    "date," +
                    "totalAmount," +
                    "remainingAmount," +
                    "calculations{" +
                    "name," +
                    "calculationAmount}," +
                    "entities{" +
                    "name," +
                    "type," +
                    "id," +
                    "typeId}," +
                    "orders{" +
                    "id," +
                    "uid," +
                    "name," +
                    "productId," +
                    "quantity," +
                    "portion," +
                    "price," +
                    "priceTag," +
                    "date," +
                    "number," +
                    "user," +
                    "calculatePrice," +
                    "tags{" +
                    "tagName," +
                    "tag," +
                    "price," +
                    "quantity," +
                    "rate," +
                    "userId}," +
                    "states{" +
                    "state," +
                    "stateName," +
                    "stateValue}}," +
                    "tags{" +
                    "tagName," +
                    "tag}," +
                    "states{" +
                    "state," +
                    "stateName}}}");

            AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                    .addJSONObjectBody(jsonObject)
                    .addHeaders("Authorization", "Bearer " + access_token)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener((timeTakenInMillis, bytesSent, bytesReceived, isFromCache)
                            -> {
                        Log.d("initTickets", "--> Response Time : " + timeTakenInMillis);
                        Log.d("initTickets", "--> Received : " + bytesReceived);
                    })
                    .getAsJSONObject(new JSONObjectRequestListener()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            try
                            {
                                Log.e("initTickets", "response came");
                                // The lists are emptied before parsing, so a failure part-way
                                // leaves only the tickets read before it.
                                ticketsList.clear();
                                ticketsFilteredList.clear();
                                JSONObject jsonObj = response.getJSONObject("data");
                                JSONArray tickets = null;
                                // The query aliases getTickets as ticket, so the array is found
                                // under data.ticket.
                                tickets = jsonObj.getJSONArray("ticket");
                                Log.e("onResponse", "Here I am with " + tickets.length() + " tickets");
                                // For an empty result the spinner is closed now. The loop below
                                // then does nothing, and the empty view is shown further down.
                                if(tickets.length() == 0)
                                {
                                    if (alertDialog != null)
                                    {
                                        if (alertDialog.isShowing())
                                        {
                                            alertDialog.dismiss();
                                        }
                                    }
                                    alertDialog = null;
                                }

                                Log.e("initTickets", "ticket started");

                                for (int i = 0; i < tickets.length(); i++)
                                {
                                    JSONObject c = tickets.getJSONObject(i);
                                    int ticketID = c.getInt("id");
                                    String ticketNumber = c.getString("number");
                                    // Shadows the ticketType field; this is the ticket's own type
                                    // from the response.
                                    String ticketType = c.getString("type");
                                    String date = c.getString("date");
                                    String totalAmount = c.getString("totalAmount");
                                    String remainingAmount = c.getString("remainingAmount");
                                    // Orders are read as JSON text and parsed back into an array
                                    // further down.
                                    String ticketOrders = c.getString("orders");
                                    JSONArray calculations = c.getJSONArray("calculations");
                                    ArrayList<HashMap<String, String>> calculationsList = new ArrayList<>();
                                    // Calculations are split by name. Those named exactly tipType
                                    // add to the tip total; all others add to the calculation
                                    // total and are kept for display. With tipType Tip and
                                    // calculations Tip 2.5, Tax 1.2 and Tip 1, tipAmount becomes
                                    // 3.50, calculationAmount 1.20, and the list holds only Tax.
                                    double tempTipAmount = 0;
                                    double tempCalculationAmount = 0;
                                    for (int j = 0; j < calculations.length(); j++)
                                    {
                                        HashMap<String, String> calculationsHash = new HashMap<>();
                                        JSONObject jsonObj2 = calculations.getJSONObject(j);
                                        if(jsonObj2.getString("name").equals(tipType))
                                        {
                                            // calculationAmount is read as text and parsed, so a
                                            // non-numeric value throws NumberFormatException. The
                                            // outer catch handles that the same way as bad JSON.
                                            tempTipAmount += Double.parseDouble(jsonObj2.getString("calculationAmount"));
                                        }
                                        else
                                        {
                                            tempCalculationAmount += Double.parseDouble(jsonObj2.getString("calculationAmount"));
                                            calculationsHash.put("name", jsonObj2.getString("name"));
                                            calculationsHash.put("calculationAmount", jsonObj2.getString("calculationAmount"));
                                            calculationsList.add(calculationsHash);
                                        }
                                    }
                                    // Locale.US keeps a dot as the decimal separator whatever the
                                    // device locale, so 3.5 becomes 3.50.
                                    String tipAmount = String.format(Locale.US, "%.2f", tempTipAmount);
                                    String calculationAmount = String.format(Locale.US, "%.2f", tempCalculationAmount);
                                    String entityName = "";
                                    JSONArray entities = c.getJSONArray("entities");
                                    // Only the first entity's name is shown. With an empty
                                    // entities array the lookup throws, the exception is caught
                                    // here, and the name stays empty.
                                    try
                                    {
                                        JSONObject tempObj = entities.getJSONObject(0);
                                        entityName = tempObj.getString("name");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    // Amounts arrive as text and are normalised to two decimals,
                                    // so 12.5 becomes 12.50.
                                    remainingAmount = String.format(Locale.US, "%.2f", Double.parseDouble(remainingAmount));
                                    totalAmount = String.format(Locale.US, "%.2f", Double.parseDouble(totalAmount));

                                    // The input timestamp has milliseconds and a literal Z and is
                                    // read as UTC. The output formats set no time zone, so date
                                    // and time are shown in the device's default zone.
                                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                                    SimpleDateFormat outputTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
                                    String tempDate = parseDate(date,inputFormat,outputDateFormat);
                                    String tempTime = parseDate(date,inputFormat,outputTimeFormat);

                                    TicketModel ticketModel = new TicketModel();
                                    ticketModel.setTicketID(String.valueOf(ticketID));
                                    ticketModel.setTicketNumber(ticketNumber);
                                    ticketModel.setTicketType(ticketType);
                                    // Shows the reformatted date and time joined by a dash. Either
                                    // part reads null if parseDate failed.
                                    ticketModel.setTicketDate(String.format("Created Date: %s - %s", tempDate, tempTime));
                                    ticketModel.setEntityName(entityName);
                                    ticketModel.setTotalAmount(totalAmount);
                                    ticketModel.setRemainingAmount(remainingAmount);
                                    ticketModel.setTipAmount(tipAmount);
                                    ticketModel.setCalculationsAmount(calculationAmount);
                                    ticketModel.setCalculationsList(calculationsList);
                                    ArrayList<OrderModel> orders = new ArrayList<>();

                                    JSONArray ticketOrder = null;

                                    // Parses the orders text captured above into a JSONArray.
                                    ticketOrder = new JSONArray(ticketOrders);

                                    for (int z = 0; z < ticketOrder.length(); z++)
                                    {
                                        JSONObject e = ticketOrder.getJSONObject(z);
                                        String orderID = e.getString("id");
                                        String orderName = e.getString("name");
                                        String orderQuantity = e.getString("quantity");
                                        String orderPrice = e.getString("price");
                                        // A null portion is kept as Java null rather than the text
                                        // null that getString would give.
                                        String orderPortion = e.isNull("portion") ? null : e.getString("portion");
                                        String orderTag = e.getString("tags");
                                        boolean canCalculate = e.getBoolean("calculatePrice");
                                        JSONArray orderStates = e.getJSONArray("states");
                                        String toShow = "";
                                        // Collects the state value of every state whose stateName
                                        // is exactly GStatus, each prefixed by a space. States New
                                        // and Paid give New Paid with a leading space.
                                        for (int u = 0; u < orderStates.length(); u++)
                                        {
                                            JSONObject x = orderStates.getJSONObject(u);
                                            if (x.getString("stateName").equals("GStatus"))
                                            {
                                                toShow = String.format("%s %s", toShow, x.getString("state"));
                                            }
                                        }
                                        ArrayList<TagModel> tagList = new ArrayList<>();
                                        JSONArray testTags = null;

                                        // Tags were read as JSON text above and are parsed here.
                                        testTags = new JSONArray(orderTag);

                                        for (int g = 0; g < testTags.length(); g++)
                                        {
                                            JSONObject asddsa = testTags.getJSONObject(g);
                                            TagModel newTagModel = new TagModel();
                                            String testTag = asddsa.getString("tag");
                                            String tagPrice = asddsa.getString("price");
                                            String tagQuantity = asddsa.getString("quantity");
                                            newTagModel.setTag(testTag);
                                            // Tag price is parsed as a double and quantity as an
                                            // int. A fractional quantity such as 1.5 throws and
                                            // sends the whole response to the outer catch.
                                            newTagModel.setTagPrice(Double.parseDouble(tagPrice));
                                            newTagModel.setTagQuantity(Integer.parseInt(tagQuantity));
                                            tagList.add(newTagModel);
                                        }

                                        OrderModel newOrderModel = new OrderModel();
                                        newOrderModel.setOrderID(orderID);
                                        newOrderModel.setOrderName(orderName);
                                        newOrderModel.setOrderQuantity(orderQuantity);
                                        newOrderModel.setOrderPrice(orderPrice);
                                        newOrderModel.setOrderPortion(orderPortion);
                                        newOrderModel.setOrderTags(tagList);
                                        newOrderModel.setOrderStates(toShow);
                                        newOrderModel.setCalculatePrice(canCalculate);
                                        orders.add(newOrderModel);
                                    }
                                    ticketModel.setOrderList(orders);
                                    ticketsList.add(ticketModel);
                                }

                                // This makes the two fields the same object, so the sort below
                                // also orders ticketsList, and later empty searches show that same
                                // sorted list.
                                ticketsFilteredList = ticketsList;
                                // An empty result disables the search field and shows the empty
                                // view instead of the list.
                                if(ticketsFilteredList.size()==0)
                                {
                                    emptyView.setVisibility(View.VISIBLE);
                                    searchBar.setEnabled(false);
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    emptyView.setVisibility(View.INVISIBLE);
                                    searchBar.setEnabled(true);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                                // Sorts by ticket number as an integer, so 9 comes before 10. A
                                // number that is not an integer throws and lands in the catch
                                // below.
                                Collections.sort(ticketsFilteredList, (o1, o2) -> Integer.compare(Integer.parseInt(o1.getTicketNumber()), Integer.parseInt(o2.getTicketNumber())));
                                final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_animation_fall_down);
                                // The fall-down animation is attached and played only in list
                                // mode.
                                if (!isGrid)
                                    recyclerView.setLayoutAnimation(controller);
                                // The adapter receives the shared list object itself.
                                mAdapter.addItems(ticketsFilteredList);
                                swipeContainer.setRefreshing(false);
                                Log.e("tickets", "done");
                                if (!isGrid)
                                    recyclerView.scheduleLayoutAnimation();
                            }
                            catch (Exception e)
                            {
                                // Any failure while parsing stops the refresh indicator and closes
                                // the dialog. The adapter is not updated, and ticketsList keeps
                                // whatever tickets were added before the failure.
                                Log.e("Tickets", "Could not parse malformed JSON");
                                Log.e("TICKETS", "getMessage: " + e.getMessage());
                                Log.e("TICKETS", "toString: " + e.toString());
                                e.printStackTrace();
                                swipeContainer.setRefreshing(false);
                                // AlertDismisser's onPostExecute runs on the main thread after its
                                // empty background step and dismisses the dialog held in the
                                // static field.
                                new AlertDismisser().execute();
                            }
                        }

                        @Override
                        public void onError(ANError error)
                        {
                            // A failed request empties both lists and closes the activity after
                            // 100 ms.
                            ticketsList.clear();
                            ticketsFilteredList.clear();
                            Log.e("onResponse", "Not here I am");
                            Handler handler = new Handler();
                            handler.postDelayed(() ->
                            {
                                finish();
                            }, 100);
                        }
                    });
        }
        catch (JSONException e)
        {
            // Only building the request body can throw JSONException here, and in that case the
            // request is not sent.
            e.printStackTrace();
        }
    }

    /**
     * Sets up the list from the saved isGrid flag and wires the refresh, scroll and back-to-top
     * behaviour. It then starts the load chain through helperPortuKontrol, so it must run after
     * both ticket lists exist.
     */
    private void initRecyclerViews()
    {
        if (isGrid)
        {
            // Both modes use GridLayoutManager, with span count 2 for grid and 1 for list, so
            // switching modes only changes the span count.
            layoutManager = new GridLayoutManager(this, 2);
            list_icon.setImageResource(R.drawable.list_icon_white);
            grid_icon.setImageResource(R.drawable.grid_icon_red);
        }
        else
        {
            layoutManager = new GridLayoutManager(this, 1);
            list_icon.setImageResource(R.drawable.list_icon_red);
            grid_icon.setImageResource(R.drawable.grid_icon_white);
        }

        layoutManager.setItemPrefetchEnabled(true);
        layoutManager.setInitialPrefetchItemCount(5);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty list; tickets are handed over later through addItems.
        mAdapter = new TicketsAdapter(this, new ArrayList<TicketModel>(), isGrid);
        mAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        // On startup both lists are still empty here, so the empty view shows until the first
        // load.
        if(ticketsFilteredList.size()==0)
        {
            emptyView.setVisibility(View.VISIBLE);
            searchBar.setEnabled(false);
            recyclerView.setVisibility(View.INVISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.INVISIBLE);
            searchBar.setEnabled(true);
            recyclerView.setVisibility(View.VISIBLE);
        }
        swipeContainer.setRefreshing(false);
        // Pulling to refresh clears the search and reloads tickets only, without repeating the
        // helper probe or terminal registration.
        swipeContainer.setOnRefreshListener(() ->
        {
            searchBar.setText("");
            fetchTimelineAsync();
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        NestedScrollView nestedScrollView = findViewById(R.id.nextedScrollView);
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
        {
            // Past 100 px of scroll, pull-to-refresh is disabled and the back-to-top button
            // appears; near the top the reverse holds. The test uses the previous offset, so the
            // switch happens one scroll event late.
            if (oldScrollY > 100)
            {
                swipeContainer.setEnabled(false);
                actionButton.show();
            }
            else
            {
                swipeContainer.setEnabled(true);
                actionButton.hide();
            }
        });

        // Scrolls the outer NestedScrollView back to the top, which in turn hides this button and
        // re-enables refresh through the listener above.
        actionButton.setOnClickListener(view ->
        {
            nestedScrollView.fling(0);
            nestedScrollView.smoothScrollTo(0, 0);
        });
        // Hidden at first because the view starts at the top.
        actionButton.hide();
        // The last setup step starts the server probe that leads to terminal registration and the
        // first ticket load.
        helperPortuKontrol();
    }

    /**
     * Rebuilds ticketsFilteredList from ticketsList for the given text and hands it to the
     * adapter. Empty text reuses ticketsList itself. Otherwise a ticket matches when its entity
     * name contains the text ignoring case, or its ticket number contains the text as typed. With
     * text 2, entity Table 12 and ticket number 27 both match. Each call shows the spinner, but
     * this method dismisses it only when nothing matches.
     */
    private void filter(String filter)
    {
        loadingDialogMaker();
        if (filter.isEmpty())
        {
            ticketsFilteredList = ticketsList;
        }
        else
        {
            ArrayList<TicketModel> dummyFilteredList = new ArrayList<>();
            for (TicketModel ticket : ticketsList)
            {
                if (ticket.getEntityName().toLowerCase().contains(filter.toLowerCase()) || ticket.getTicketNumber().toLowerCase().contains(filter))
                {
                    dummyFilteredList.add(ticket);
                }
            }
            ticketsFilteredList = dummyFilteredList;
        }

        // Sorted numerically by ticket number on every call, just like the loaded list.
        Collections.sort(ticketsFilteredList, (o1, o2) ->
                Integer.compare(Integer.parseInt(o1.getTicketNumber()), Integer.parseInt(o2.getTicketNumber())));
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_animation_fall_down);
        if (!isGrid)
            recyclerView.setLayoutAnimation(controller);
        swipeContainer.setRefreshing(false);
        mAdapter.addItems(ticketsFilteredList);
        if (!isGrid)
            recyclerView.scheduleLayoutAnimation();
        // With no match the spinner is closed here, since the adapter now holds an empty list.
        if (ticketsFilteredList.size() == 0)
        {
            if (alertDialog != null)
            {
                if (alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
            }
            alertDialog = null;
        }
    }

    /**
     * Entry point for reloads from swipe refresh and resume; it goes straight to initTickets.
     */
    public void fetchTimelineAsync()
    {
        initTickets();
    }

    /**
     * Toggles between the two-column grid and the single-column list. It tells the adapter to
     * switch, installs a new GridLayoutManager with the other span count and updates the icons. It
     * then persists isGrid with a synchronous commit, so the choice survives restarts.
     */
    public void makeGrid()
    {
        mAdapter.changeGrid();
        if (isGrid == false)
        {
            layoutManager = new GridLayoutManager(this, 2);
            recyclerView.setLayoutManager(layoutManager);
            if(ticketsFilteredList.size()==0)
            {
                emptyView.setVisibility(View.VISIBLE);
                searchBar.setEnabled(false);
                recyclerView.setVisibility(View.INVISIBLE);
            }
            else
            {
                emptyView.setVisibility(View.INVISIBLE);
                searchBar.setEnabled(true);
                recyclerView.setVisibility(View.VISIBLE);
            }
            isGrid = true;
            list_icon.setImageResource(R.drawable.list_icon_white);
            grid_icon.setImageResource(R.drawable.grid_icon_red);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("isGrid", isGrid);
            editor.commit();
        }
        else
        {
            layoutManager = new GridLayoutManager(this, 1);
            recyclerView.setLayoutManager(layoutManager);
            if(ticketsFilteredList.size()==0)
            {
                emptyView.setVisibility(View.VISIBLE);
                searchBar.setEnabled(false);
                recyclerView.setVisibility(View.INVISIBLE);
            }
            else
            {
                emptyView.setVisibility(View.INVISIBLE);
                searchBar.setEnabled(true);
                recyclerView.setVisibility(View.VISIBLE);
            }
            isGrid = false;
            list_icon.setImageResource(R.drawable.list_icon_red);
            grid_icon.setImageResource(R.drawable.grid_icon_white);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("isGrid", isGrid);
            editor.commit();
        }
        // After the switch, only list mode replays the fall-down animation.
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_animation_fall_down);
        if (!isGrid)
            recyclerView.setLayoutAnimation(controller);
        swipeContainer.setRefreshing(false);
        if (!isGrid)
            recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Takes a View so it can serve as a click handler. It shows the spinner and then toggles the
     * layout.
     */
    public void _makeGrid(View view)
    {
        Log.e("CLICKED", "asd");
        loadingDialogMaker();
        makeGrid();
    }

    /**
     * Logout goes through the same confirmation dialog as the back button.
     */
    public void clickLogout(View view)
    {
        onBackPressed();
    }

    /**
     * Dismisses the dialog in the static field on the main thread. doInBackground does nothing, so
     * the only effect is the onPostExecute step. As a static class it holds no activity reference
     * and reaches the dialog through TicketsActivity.alertDialog.
     */
    public static class AlertDismisser extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            super.onPostExecute(param);
            if (alertDialog != null)
            {
                if (alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
            }
            // The field is cleared even when no dialog was showing, so the next writer starts from
            // an empty slot.
            alertDialog = null;
        }
    }
}
