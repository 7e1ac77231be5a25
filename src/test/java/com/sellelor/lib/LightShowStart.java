/*
 * Drives the light show's activity through its screens under Robolectric and reports each one.
 * start first sets up the simulated phone through ShowPhone, then brings WhamActivity up to
 * visible, lets time pass, presses buttons and answers the demo dialog. run, click and show all
 * advance the main looper, so posted work runs before the next step. show prints the visible view
 * tree through print, and writes a PNG only in native graphics mode.
 */
package com.sellelor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sellelor.lib.activity.WhamActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the light show on its own, as Android would: MyApplication as the application and
 * WhamActivity as the screen (`mvn test -Dtest=LightShowStart`). It prints what each screen shows
 * and writes a PNG of it under target/. The microphone hears a tone, the battery is at 80%.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class LightShowStart {

    @Test
    public void start() throws Exception {
        ShowPhone.prepare(8000, 440);

        ActivityController<WhamActivity> controller = Robolectric.buildActivity(WhamActivity.class).create();
        WhamActivity activity = controller.get();
        // Robolectric loads no page itself, so the web view's client callbacks for a successful
        // load are fired by hand after create and before start.
        shadowOf(activity.getWebView()).performSuccessfulPageLoadClientCallbacks();
        controller.start().postCreate(null).resume().visible();
        run(2000);
        show(activity, "lightshow-listening");

        click(activity, "infoButton");
        show(activity, "lightshow-info");
        click(activity, "demoButton");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + java.util.Arrays.toString(shadowOf(choice).getItems()));
        // Picks the second list item, then confirms with the positive button so the chosen demo
        // starts.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1500);
        show(activity, "lightshow-demo");
        controller.pause().stop().destroy();
    }

    /** Lets the show run for the given time. */
    private static void run(long millis) throws InterruptedException {
        // Each 50 ms step sleeps in real time as well as advancing the looper's clock, so work on
        // other threads moves along with simulated time; 2000 ms makes 40 steps, and a time not a
        // multiple of 50 rounds up to the next step.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    private static void click(WhamActivity activity, String id) {
        System.out.println("Press: " + id);
        // The view is found by its resource name; a name that does not exist gives id 0, which
        // matches no view.
        activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the screen's views and state, and writes it as target/NAME.png. */
    private static void show(WhamActivity activity, String name) throws Exception {
        System.out.println("Screen " + name + ": " + activity.getClass().getSimpleName()
                + (activity.getShowController().isPlayingScore() ? ", playing a score" : ", listening"));
        ViewGroup layout = (ViewGroup) activity.findViewById(android.R.id.content);
        print(layout, "  ");
        // Without native graphics mode only the text tree is printed.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("  (no picture: native graphics runs on Linux x86-64 only)");
            return;
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + png + ")");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id print only their class name.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        CharSequence description = view.getContentDescription();
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id)
                + (description == null ? "" : " \"" + description + "\""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
