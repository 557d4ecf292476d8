package mn.btgt.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.Setting;
import mn.btgt.tracker.library.StaticLib;

public class MainActivityTest extends TrackerTestBase {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** Stores today's work hours as SettingsActivity.updateSettings does, from and to minutes of the day. */
    private void storeTodaysHours(int from, int to) {
        String day = new String[]{"sun", "mon", "tue", "wed", "thu", "fri", "sat"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        LocationDB db = new LocationDB(app);
        db.addOrUpdateSetting(new Setting(day + "sh", String.valueOf(from / 60)));
        db.addOrUpdateSetting(new Setting(day + "sm", String.valueOf(from % 60)));
        db.addOrUpdateSetting(new Setting(day + "eh", String.valueOf(to / 60)));
        db.addOrUpdateSetting(new Setting(day + "em", String.valueOf(to % 60)));
    }

    private static int minuteOfDay() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    @Test
    public void unsentRowsAreUploadedOnceMaxDelayPassedAndMarkedSent() throws Exception {
        setDevice(IMEI, "1001");
        LocationDB db = new LocationDB(app);
        addRow(db, 47.91, 106.91, System.currentTimeMillis());
        addRow(db, 47.92, 106.92, System.currentTimeMillis() + 10000);
        prefs().edit().putLong("last_upload", System.currentTimeMillis()).commit();
        int stored = SERVER.stored(IMEI).size();

        start();
        Thread.sleep(300);
        idle();
        assertEquals(2, db.getRowLocationCount());

        prefs().edit().putLong("last_upload", 100).commit();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> db.getRowLocationCount() == 0);
        assertEquals(stored + 2, SERVER.stored(IMEI).size());
        assertEquals(2, db.getRowLocationCountSent());
    }

    @Test
    public void anUploadFromAnUnknownDeviceStopsUploadsForADay() throws Exception {
        setDevice("UNKNOWN00000000", "9");
        addRow(new LocationDB(app), 47.91, 106.91, System.currentTimeMillis());

        MainActivity activity = start();

        waitFor(() -> prefs().getInt("max_delay", 60) == 86400);
        assertEquals(activity.getString(R.string.not_registerd_device), toast());
    }

}
