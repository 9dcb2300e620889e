package alreno.com.cayanhandheld;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standins.PosServer;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers the app's tests share: the settings, the main looper and the dialog on screen. */
abstract class AppTest {

    PosServer pos;
    private final List<HttpServer> otherServers = new ArrayList<>();

    /** Starts the POS message server stand-in on this machine and points the settings at it. */
    void startPos(int port, Path dataFile) throws Exception {
        pos = PosServer.start(port, dataFile);
        prefs().edit().putString("messageServerIP", "127.0.0.1").putString("messageServerPort", String.valueOf(pos.port()))
                .putString("ticketType", "Ticket").putString("terminalName", "Handheld 1")
                .putString("departmentName", "Restaurant").putString("paymentType", "Credit Card")
                .putString("tipType", "Tip").commit();
    }

    void startPos() throws Exception {
        startPos(0, Paths.get("stubs/pos-data.json"));
    }

    /** The stand-in's data, for a test to change before it starts the server with them. */
    static JSONObject posData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/pos-data.json")), StandardCharsets.UTF_8));
    }

    void startPos(JSONObject data) throws Exception {
        Path file = Files.createTempFile("pos", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        startPos(0, file);
    }

    /** Points the settings at a server on this machine that is not the POS and answers every request with this JSON. */
    void startOtherServer(String answer) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        otherServers.add(server);
        prefs().edit().putString("messageServerIP", "127.0.0.1")
                .putString("messageServerPort", String.valueOf(server.getAddress().getPort())).commit();
    }

    @After
    public void stopPos() {
        if (pos != null) {
            pos.stop();
        }
        otherServers.forEach(server -> server.stop(0));
    }

    /** Logs in on the login screen and opens the screen it starts. */
    static <T extends Activity> T login(String pin, Class<T> next) {
        MainActivity main = loginWith(pin);
        waitFor("the login", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(next, started).setup().get();
    }

    /** Types the PIN on a new login screen and presses login. */
    static MainActivity loginWith(String pin) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.pin)).setText(pin);
        main.findViewById(R.id.loginButton).performClick();
        return main;
    }

    /** Clicks the activity's views with these ids in turn. */
    static void press(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Runs the main looper until the condition holds; network answers arrive on it. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static boolean dialogShows(String text) {
        Dialog dialog = dialog();
        return dialog != null && dialog.isShowing() && viewWithText(dialog.getWindow().getDecorView(), text);
    }

    static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the view with this id inside another view, or "" while there is none. */
    static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    private static boolean viewWithText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (viewWithText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
