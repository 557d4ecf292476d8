/*
 * Tests LocationDB's location log, its sent and SMS marks, today's path and distance, and its data
 * and settings stores. Rows go in through addRow at times counted from today's midnight, often out
 * of order, so the checks cover time ordering and the day boundary as well as the counts.
 */
package mn.btgt.tracker.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;

import mn.btgt.tracker.TrackerTestBase;

public class LocationDBTest extends TrackerTestBase {
    private final LocationDB db = new LocationDB(app);

    /**
     * Seconds and milliseconds keep the current clock's values, so todayAt(0) lies up to a minute
     * after midnight; the offsets used still keep each row on the intended day and in the intended
     * order.
     */
    private static long todayAt(int hour) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        return day.getTimeInMillis();
    }

    @Test
    public void countsTreatNullSentAsUnsentAndUpdate100MarksTheOldestBatch() {
        addRow(db, 47.3, 106.3, todayAt(0) + 3000);
        addRow(db, 47.1, 106.1, todayAt(0) + 1000);
        addRow(db, 47.2, 106.2, todayAt(0) + 2000);
        assertEquals(3, db.getRowLocationCount());

        // With a limit of 2, the two oldest rows (47.1 at +1000 ms and 47.2 at +2000 ms) are
        // marked sent, leaving only 47.3 unsent.
        db.update100("locations", 2);

        assertEquals(1, db.getRowLocationCount());
        assertEquals(2, db.getRowLocationCountSent());
        List<LocationRow> unsent = db.getAllLocations(300);
        assertEquals(47.3, unsent.get(0).get_latitude(), 0);
        db.updateLocSms(unsent.get(0).get_id());
        assertEquals(1, db.getRowLocationCountSms());
        // The test expects 47.2, the newer of the two rows marked sent, to come first.
        assertEquals(47.2, db.getLastNLocations(5).get(0).get_latitude(), 0);
    }

    @Test
    public void update100RemovesSentRowsOfEarlierDaysOnly() {
        // One row an hour before today's midnight and one just after it.
        addRow(db, 47.1, 106.1, todayAt(0) - 3600000);
        addRow(db, 47.2, 106.2, todayAt(0) + 1000);

        // Both rows get marked sent and yesterday's is deleted, leaving one sent row dated today.
        db.update100("locations", 300);

        assertEquals(1, db.getRowCount("locations"));
        assertEquals(1, db.getRowLocationCountSent());
    }

    @Test
    public void todaysDistanceAndPathFollowTodaysFixesInTimeOrder() {
        assertEquals(0, db.getTodayDistance(), 0);
        // Yesterday's fix at 40, 100 must count neither toward the path nor toward the distance.
        addRow(db, 40.0, 100.0, todayAt(0) - 3600000);
        addRow(db, 47.92, 106.90, todayAt(0) + 3000);
        addRow(db, 47.90, 106.90, todayAt(0) + 1000);
        addRow(db, 47.91, 106.90, todayAt(0) + 2000);

        List<LatLng> path = db.getTodayPath();
        assertEquals(3, path.size());
        assertEquals(47.90, path.get(0).latitude, 0);
        assertEquals(47.92, path.get(2).latitude, 0);
        // The fixes are 0.01° of latitude apart; at about 111.2 km per degree, 0.02° gives 2.224
        // km.
        assertEquals(2.224, db.getTodayDistance(), 0.001);
        // The 0.00008° step is about 9 m and must leave the total unchanged.
        addRow(db, 47.92008, 106.90, todayAt(0) + 4000); // 9 m of GPS jitter
        assertEquals(2.224, db.getTodayDistance(), 0.001);
    }

    @Test
    public void saveDataKeepsASentItemSentAndSettingsAreReplacedByName() throws Exception {
        db.saveData(Arrays.asList(new SData("sms", 1, "f", "a"), new SData("sms", 2, "f", "b")));
        // Marks item 1 sent; saving it again with a new value must keep it sent, so only item 2 is
        // returned as unsent.
        db.updateData(Collections.singletonList(1));
        db.saveData(Collections.singletonList(new SData("sms", 1, "f", "changed")));
        JSONArray unsent = db.getAllData();
        assertEquals(1, unsent.length());
        assertEquals("2", unsent.getJSONObject(0).getString("id"));

        db.addOrUpdateSetting(new Setting("monsh", "08"));
        db.addOrUpdateSetting(new Setting("monsh", "09"));
        assertEquals("09", db.getSettingByName("monsh"));
        // A setting that was never stored reads as an empty string.
        assertTrue(db.getSettingByName("tuesh").isEmpty());
    }
}
