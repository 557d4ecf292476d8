package mn.btgt.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.LocationRow;
import stubs.server.TrackerServer;

/** Runs the app under Robolectric, with the tracker server stand-in on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    /** Devices of stubs/server/devices.tsv: one with shops, one answered -12, one answered error 7, one sending by both and off on Sundays. */
    static final String IMEI = "ABCDE0123456789", IMEI_NOAPP = "KKKKK0000000002", IMEI_ERROR = "KKKKK0000000003", IMEI_BOTH = "KKKKK0000000004";
    static final TrackerServer SERVER = startServer();

    protected final Application app = RuntimeEnvironment.getApplication();

    private static TrackerServer startServer() {
        try {
            TrackerServer server = new TrackerServer(0, Path.of("stubs/server"));
            System.setProperty("tracker.server", "http://127.0.0.1:" + server.port() + "/");
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE);
    }

    /** The identity that the settings dialog stores; devId is the device's number in devices.tsv. */
    void setDevice(String imei, String devId) {
        prefs().edit().putString("device_imei", imei).putString("device_android_id", devId).putString("password", "secret").commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: Volley hands its replies to it from its own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setAccuracy(5);
        return location;
    }

    /** A fix from the device's GPS, which the Play services stand-in hands on to the app. */
    void feed(Location location) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** The text boxes of the latest dialog, in the order they show. */
    static List<EditText> dialogInputs() {
        List<EditText> inputs = new ArrayList<>();
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (view instanceof EditText) inputs.add((EditText) view);
        }
        return inputs;
    }

    /** Taps the view of the activity that shows this text, as a user does. */
    static void click(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The view and all views below it, in the order they show. */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    protected void addRow(LocationDB db, double lat, double lng, long time) {
        db.addLocation(new LocationRow(lat, lng, time, 20, 5, 1300, 80, "gps", ""));
    }
}
