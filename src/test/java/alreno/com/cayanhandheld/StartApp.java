/*
 * One test launches the app on this machine: the POS server on port 9000 is loaded from
 * stubs/pos-data.json and the card services are given the merchant's credentials. The same
 * credentials go into the prefs before MainActivity is built. Once the looper has run, the window
 * is drawn into a bitmap, saved as a PNG, and the shown texts are printed.
 */
package alreno.com.cayanhandheld;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;

import standins.CardStandIns;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: starts the stand-ins of stubs/ on this machine,
 * points the settings at them, launches the manifest's launcher, writes what the screen shows to
 * target/screen.png and prints the screen's texts (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        startPos(9000, Paths.get("stubs/pos-data.json"));
        // The merchant name, site ID and key passed here are the ones saved in the prefs just
        // after.
        CardStandIns cards = CardStandIns.start(new String[]{"Alreno Test", "SITE01", "KEY-1234"},
                new String[]{"CED-0001", "************0026", "VISA", "500.00"});
        prefs().edit().putString("merchantName", "Alreno Test").putString("merchantSiteID", "SITE01")
                .putString("merchantKey", "KEY-1234").commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's pending work so the first screen is laid out and sized before it
        // is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, set by the 360 by 640 dp xhdpi qualifiers, and
        // native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(screen);
        cards.stop();
    }

    /**
     * Walks the view tree depth first and prints each shown TextView, buttons and edit fields
     * included, with its hint when it has one.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  [" + text.getText() + "]" + (text.getHint() != null ? " hint: " + text.getHint() : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
