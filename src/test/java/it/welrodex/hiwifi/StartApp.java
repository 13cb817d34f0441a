/*
 * Runs under Robolectric with native graphics, so that drawing the decor view produces real pixels
 * for the PNG. Two screens are opened in turn: first the activity named by the package manager's
 * launch intent, then the activity that the first one started after three seconds of main-looper
 * time. Between the two, the app gets about five seconds of idling mixed with real sleep, so that
 * work finishing off the main looper can post its results before the second screen is printed and
 * drawn.
 */
package it.welrodex.hiwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (scripts/start), not a test: puts two songs in the phone's MediaStore, opens
 * the manifest's launcher activity, follows it to the next screen, prints what that screen shows
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.addAudio("Canzone del mare", "Cantante", "Estate");
        AppHost.addAudio("Canzone di montagna", "Cantante", "Inverno");
        AppHost.start();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(intent);
        print(activity);
        // Three seconds of simulated main-looper time let the first screen's delayed start fire.
        // The shadow then hands back the intent it recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity = open(shadowOf(activity).getNextStartedActivity());
        // A hundred rounds of AppHost.idle plus a 50 ms real sleep give about five seconds of wall
        // time.
        for (int i = 0; i < 100; i++) {
            AppHost.idle();
            Thread.sleep(50);
        }
        print(activity);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name in the intent's component, so the intent must carry an
        // explicit component.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the returned activity has built its
        // views.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only TextViews with non-empty text are printed. The indent stays the same at every
        // depth, so the output is flat.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
