/*
 * The start: launches the app in Robolectric as the launcher would (SettingsHome, then each
 * activity that it starts in turn), saves a PNG of each window under target/screens/ and prints
 * the texts shown. -Dactivity=Name opens com.talvovex.bxlauncher.Name instead (-Dtitle=key puts
 * that key in EXTRA_TITLE). It does the device's part and no more: a sticky battery intent.
 */
package com.talvovex.bxlauncher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode lets view.draw put real pixels into the bitmap. The qualifiers give a 360
 * by 640 dp screen at xhdpi (2x), so a full-window PNG comes out 720 by 1280 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric has no device to send the battery broadcast. Code that registers for
        // ACTION_BATTERY_CHANGED therefore gets this sticky intent as its answer: discharging and
        // unplugged (EXTRA_PLUGGED 0).
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        context.sendStickyBroadcast(battery);

        String name = System.getProperty("activity", "");
        Intent intent;
        // Without -Dactivity the default "" takes the launcher path, starting at SettingsHome.
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(context, SettingsHome.class);
        } else {
            // An unknown name throws ClassNotFoundException, which ends the test before anything
            // is shown.
            intent = new Intent(context, Class.forName(SettingsHome.PACKAGE_NAME + "." + name));
            if (System.getProperty("title") != null)
                intent.putExtra(Intent.EXTRA_TITLE, System.getProperty("title"));
        }
        // Each started activity of the app is opened in turn, at most ten.
        for (int i = 0; i < 10 && intent != null; i++) {
            // The component is always set here, because both first intents are explicit and the
            // loop only follows intents that have one. asSubclass throws if the class is not an
            // Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume to visible, so the decor
            // view is laid out and has a size that save can use.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Advancing the main looper's clock by 8 seconds runs posts delayed up to that long
            // first. Their effects then show in the screenshot and in the next started activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            show(activity);
            // getNextStartedActivity consumes the intent. Implicit intents (no component) or ones
            // for other packages end the loop, and the cap of ten stops cycles such as A starting
            // B starting A.
            Intent next = shadowOf(activity).getNextStartedActivity();
            intent = next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(context.getPackageName()) ? next : null;
        }
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + (activity.isFinishing() ? " (finished)" : ""));
        View decor = activity.getWindow().getDecorView();
        save(decor, name);
        printTexts(decor);
        // getLatestDialog keeps returning the last dialog of the whole run, even after it is
        // dismissed. The isShowing check and the dismiss keep one dialog from being saved again
        // under a later activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            save(dialog.getWindow().getDecorView(), name + "_dialog");
            printTexts(dialog.getWindow().getDecorView());
            dialog.dismiss();
        }
    }

    private void save(View view, String name) throws Exception {
        // A view that was never laid out has zero size, and createBitmap throws for a zero width
        // or height.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the class, so an activity opened twice overwrites its earlier
        // PNG.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void printTexts(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        // Buttons and edit fields are TextViews too, so their text is printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
