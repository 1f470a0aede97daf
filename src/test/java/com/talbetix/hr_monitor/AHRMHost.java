package com.talbetix.hr_monitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.model.AHRMPeripheral;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;
import com.talbetix.hr_monitor.stubs.AHRMStandInPhone;
import com.talbetix.hr_monitor.stubs.AHRMStandInStrap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone with the stand-in strap in range, and the steps the tests share.
 */
public class AHRMHost {

    public static final String ADDRESS = "00:11:22:33:44:55";

    public final AHRMStandInStrap strap;

    public AHRMHost(boolean heartRateService) {
        // The tests share one sandbox; a new app process starts without FileProvider's cached
        // roots, which hold an earlier test's files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        strap = new AHRMStandInStrap("HR Strap", ADDRESS, heartRateService);
        strap.inRange(AHRMStandInPhone.setUp());
    }

    /** The strap as pairing would have stored it. */
    public void storePairedStrap() {
        AHRMDataStorage.storeData(new AHRMPeripheral(RuntimeEnvironment.getApplication(), strap.getName(), ADDRESS),
                AHRMDataStorage.PERIPHERAL_KEY);
    }

    public static ActivityController<AHRMMainActivity> startMain() {
        ActivityController<AHRMMainActivity> controller = Robolectric.buildActivity(AHRMMainActivity.class).setup();
        idle(1);
        return controller;
    }

    /** The title of a main menu item, as the action bar shows it. */
    public static String menuTitle(Activity activity, int itemId) {
        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return actionBar.getMenu().findItem(itemId).getTitle().toString();
    }

    /** The text of the TextView with the given id under the given view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Draws the window once, as the phone's screen would, and returns it; the plots lay out their grids then. */
    public static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** Runs the main looper for the given seconds of its clock. */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle(0);
        draw(controller.get());
        idle(1);
        return controller;
    }
}
