/*
 * Stores tracked location fixes, queued data records and name/value settings in one SQLite
 * database and answers the tracker's queries on them. Fixes enter through addLocation with no sent
 * or sms flag. getAllLocations hands out the oldest unsent batch, and update100 then flags that
 * same oldest batch as sent and prunes sent fixes older than local midnight. Fixes since midnight
 * stay available to getTodayDistance and getTodayPath whether sent or not. Data records follow a
 * parallel path through saveData, getAllData and updateData, keyed by id.
 */
package mn.btgt.tracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDB extends SQLiteOpenHelper {
    /**
     * Caps how many unsent data records getAllData returns in one batch.
     */
    public static final Integer SEND_LIMIT = 100;

    /**
     * Any change to this number runs onUpgrade, which drops every table with its rows.
     */
    private static final int DATABASE_VERSION = 8;

    private static final String DATABASE_NAME = "tracker.db";
    public static final String TABLE_LOCATION = "locations";
    public static final String TABLE_DATA = "data";
    public static final String _ID = "_id";

    public static final String TABLE_SETTINGS = "settings";


    public LocationDB(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // Cursor readers fetch columns by position from SELECT *, so this column order is a
        // contract: _id 0, lat 1, lng 2, time 3, speed 4, accuracy 5, altitude 6, battery 7,
        // provider 8, extra 9, sms 10, sent 11, net 12.
        String CREATE_LOCATION = "CREATE TABLE " + TABLE_LOCATION + " (" + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", lat" + " DOUBLE"
                + ",lng" + " DOUBLE" + ",time" + " LONG"
                + ",speed" + " int"
                + ",accuracy" + " FLOAT"
                + ",altitude" + " DOUBLE"
                + ",battery" + " INTEGER"
                + ",provider" + " TEXT"
                + ",extra" + " TEXT"
                + ",sms" + " INTEGER"
                + ",sent" + " BOOLEAN"
                + ",net" + " BOOLEAN"
                + ");";

        // id is supplied by the caller rather than generated, which lets saveData skip records it
        // already holds.
        String CREATE_DATA = "CREATE TABLE " + TABLE_DATA + " (id"
                + " INTEGER PRIMARY KEY,type" + " TEXT,fn" + " TEXT,dt" + " TEXT,sent" + " BOOLEAN);";

        // name is the primary key, so each setting has at most one row and addOrUpdateSetting can
        // replace it in place.
        String CREATE_SETTINGS = "CREATE TABLE " + TABLE_SETTINGS + " (name"
                + " TEXT PRIMARY KEY, value" + " TEXT );";

        db.execSQL(CREATE_LOCATION);
        db.execSQL(CREATE_DATA);
        db.execSQL(CREATE_SETTINGS);
        Log.d("DBBB", "created");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Nothing is migrated: tracked fixes, queued data and settings are all lost when the
        // version changes.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATA);
        db.setVersion(newVersion);
        Log.d("DBB", newVersion+"");

        onCreate(db);

    }

    /**
     * Returns local midnight of the current day in epoch milliseconds, using the device's default
     * time zone. It is the cut-off for the "today" queries and for pruning in update100.
     */
    private static Long todayLongStart() {

        Calendar cal1 = Calendar.getInstance();
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        Log.d("DBB", " time today start : " + cal1.getTimeInMillis());

        return cal1.getTimeInMillis();
    }

    /**
     * Counts fixes not yet flagged sent. A NULL sent counts as unsent, and addLocation never sets
     * the column. Returns -2 if the query throws, and also if no database is returned.
     */
    public long getRowLocationCount() {
        long row_count = -2;
        String countQuery = "select count(1) from " + TABLE_LOCATION + " where (sent is NULL or sent = 0) ";

        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            try {
                final Cursor mCount = db.rawQuery(countQuery, null);
                mCount.moveToFirst();
                row_count = mCount.getLong(0);
                mCount.close();
            } catch (Exception e) {
                return -2;
            }
        }

        Log.d("btgt db", " not sent count" + row_count);

        return row_count;
    }


    /**
     * Counts fixes flagged sent that update100 has not yet pruned. Returns -2 on failure, as the
     * unsent count does.
     */
    public long getRowLocationCountSent() {
        long row_count = -2;
        String countQuery = "select count(1) from " + TABLE_LOCATION + " where (sent = 1)";

        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            try {
                final Cursor mCount = db.rawQuery(countQuery, null);
                mCount.moveToFirst();
                row_count = mCount.getLong(0);
                mCount.close();
            } catch (Exception e) {
                return -2;
            }
        }

        Log.d("btgt db", " sent count" + row_count);

        return row_count;
    }



    /**
     * Counts fixes flagged by updateLocSms. Returns -2 on failure.
     */
    public long getRowLocationCountSms() {
        long row_count = -2;
        String countQuery = "select count(1) from " + TABLE_LOCATION + " where (sms = 1)";

        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            try {
                final Cursor mCount = db.rawQuery(countQuery, null);
                mCount.moveToFirst();
                row_count = mCount.getLong(0);
                mCount.close();
            } catch (Exception e) {
                return -2;
            }
        }

        Log.d("btgt db", " sent count" + row_count);

        return row_count;
    }


    /**
     * Deletes the limit oldest rows by time. The table must have both _id and time columns, which
     * only the locations table has.
     */
    public void delete100(String tableName, int limit) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + tableName + " WHERE _id IN (" +
                "SELECT _id FROM " + tableName + " ORDER BY `time` LIMIT " + limit + ")");
        db.close();
    }

    /**
     * Two steps whose order matters. First, up to limit of the oldest unsent fixes are flagged
     * sent; this is the same set getAllLocations returns with the same limit, as long as no older
     * fix arrived in between. Then sent fixes from before midnight are deleted, so fixes sent
     * today survive for the distance and path queries.
     */
    public void update100(String tableName, int limit) {
        SQLiteDatabase db = this.getWritableDatabase();
        long prev_date = todayLongStart();
        db.execSQL("UPDATE " + tableName + " SET sent =  1 WHERE _id IN (" +
                "SELECT _id FROM " + tableName + " where (sent is NULL or sent = 0) ORDER BY time LIMIT " + limit + ")");

        db.execSQL("DELETE FROM " + tableName + " WHERE sent = 1 and  time < " + prev_date);

        db.close();
    }

    public void truncate(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, "", null);
        db.close();
    }

    /**
     * Counts every row of the table, sent or not.
     */
    public long getRowCount(String tableName) {
        SQLiteDatabase db = this.getReadableDatabase();
        long tmpLong = DatabaseUtils.queryNumEntries(db, tableName);
        db.close();
        return tmpLong;
    }

    /**
     * Inserts one fix and reports whether it was stored. sms and sent are left NULL, which every
     * "unsent" query treats as not yet sent. An insert failure is printed and turned into false
     * rather than thrown.
     */
    public boolean addLocation(LocationRow _lastRow) {

        long ret = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("lat", _lastRow.get_latitude());
        values.put("lng", _lastRow.get_longitude());
        values.put("time", _lastRow.get_time());
        values.put("speed", _lastRow.get_speed());
        values.put("accuracy", _lastRow.get_accuracy());
        values.put("altitude", _lastRow.get_altitude());
        values.put("battery", _lastRow.get_battery());
        values.put("provider", _lastRow.get_provider());
        values.put("extra", _lastRow.get_extra());
        // The boolean is stored as 1 or 0, which getAllLocations reads back by comparing with 1.
        values.put("net", _lastRow.isNet());

        if (db != null) {
            try {
                ret = db.insertOrThrow(TABLE_LOCATION, null, values);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return (ret != -1);
    }


    /**
     * Returns up to LIMIT of the oldest unsent fixes, oldest first. On a query error it logs and
     * returns whatever rows were read so far, possibly none.
     */
    public List<LocationRow> getAllLocations(int LIMIT) {
        List<LocationRow> locationRowList = new ArrayList<LocationRow>();
        LocationRow lrow;
        String selectQuery = "SELECT * FROM " + TABLE_LOCATION
                + " WHERE (sent is null or sent = 0) ORDER BY `time` LIMIT " + LIMIT;

        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {
            try {
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {

                        lrow = new LocationRow();
                        lrow.set_id(cursor.getInt(0));
                        lrow.set_latitude(cursor.getDouble(1));
                        lrow.set_longitude(cursor.getDouble(2));
                        lrow.set_time(cursor.getLong(3));
                        lrow.set_speed(cursor.getInt(4));
                        lrow.set_accuracy(cursor.getFloat(5));
                        lrow.set_altitude(cursor.getDouble(6));
                        lrow.set_battery(cursor.getInt(7));
                        lrow.set_provider(cursor.getString(8));
                        lrow.set_extra(cursor.getString(9));
                        // Column 12 is net; columns 10 and 11 (sms and sent) are not copied into
                        // the row.
                        lrow.setNet(cursor.getInt(12) == 1);
                        locationRowList.add(lrow);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.d("DB", "db busy");
                e.printStackTrace();
            }
        }
        Log.d("btgt", "get ilgeegdeegui data :" + locationRowList.size());
        return locationRowList;
    }

    /**
     * Great-circle distance in kilometres by the spherical law of cosines. The arc in degrees
     * times 60 gives nautical miles, times 1.1515 gives statute miles, and times 1.609344 gives
     * kilometres. For example, a 1 degree arc gives 60 × 1.1515 × 1.609344 ≈ 111.19 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));
        // Rounding can push the cosine just above 1 for identical or very close points, and acos
        // then yields NaN. getTodayDistance skips that case.
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515 * 1.609344;
        return (dist);
    }

    private double deg2rad(double deg) {

        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {

        return (rad * 180.0 / Math.PI);
    }

    /**
     * Sums the distances between consecutive fixes since midnight, in kilometres. Sent and unsent
     * rows both count. The first fix is paired with itself. A step under 0.01 km is GPS jitter and
     * is not counted.
     */
    public double getTodayDistance() {

        long prev_date = todayLongStart();

        // time > midnight means a fix stamped exactly at midnight is left out.
        String selectQuery = "SELECT lat,lng FROM " + TABLE_LOCATION
                + " WHERE time > " + prev_date + " ORDER BY time ";

        Log.d("ganaa log", "size query : " + selectQuery);
        double size = 0;
        double Alat = 0;
        double Alng = 0;
        double Blat, Blng;
        Double imsize;
        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {
            try {
                Cursor cursor = db.rawQuery(selectQuery, null);

                // If today has no fixes, the first read in the loop below throws. The catch logs
                // it and the method returns 0.
                if (cursor.moveToFirst()) {
                    Alat = cursor.getDouble(0);
                    Alng = cursor.getDouble(1);
                }
                do {
                    Blat = cursor.getDouble(0);
                    Blng = cursor.getDouble(1);
                    imsize = distance(Alat, Alng, Blat, Blng);
                    if (!imsize.isNaN() && imsize >= 0.01) {
                        size += imsize;
                    }
                    // Each point becomes the start of the next step, so only consecutive pairs are
                    // measured. For example, points 0 m, 5 m and 20 m apart in a row add only the
                    // last step of 15 m, because 5 m is under 0.01 km.
                    Alat = Blat;
                    Alng = Blng;
                } while (cursor.moveToNext());
                cursor.close();
            } catch (Exception e) {
                Log.d("DB", "db busy");
                e.printStackTrace();
            }
        }

        Log.d("ganaa log", "size :" + size);

        return size;
    }

    /**
     * Returns today's fixes as map points in time order, sent or not. lat and lng are read by
     * position 1 and 2 from SELECT *.
     */
    public List<LatLng> getTodayPath() {
        List<LatLng> Points = new ArrayList<LatLng>();
        long prev_date = todayLongStart();

        String selectQuery = "SELECT  * FROM " + TABLE_LOCATION
                + " WHERE time > " + prev_date + " ORDER BY time ";


        double Blat, Blng;

        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {
            try {
                Cursor cursor = db.rawQuery(selectQuery, null);

                if (cursor.moveToFirst()) {
                    do {

                        Blat = cursor.getDouble(1);
                        Blng = cursor.getDouble(2);
                        Points.add(new LatLng(Blat, Blng));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.d("DB", "db busy");
                e.printStackTrace();
            }
        }

        return Points;
    }

    /**
     * Stores the records in one transaction, each starting as unsent. A record whose id already
     * exists is ignored, so its old content and sent flag stay as they were.
     */
    public void saveData(List<SData> data) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("BEGIN TRANSACTION");
        for (SData iset : data) {
            ContentValues cv = new ContentValues();
            cv.put("id", iset.get_id());
            cv.put("type", iset.get_key());
            cv.put("fn", iset.get_fn());
            cv.put("dt", iset.get_data());
            cv.put("sent", 0);
            db.insertWithOnConflict(TABLE_DATA, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.execSQL("END TRANSACTION");
        db.close();
    }

    /**
     * Flags the given record ids as sent inside one transaction. Ids with no row are passed over
     * without error.
     */
    public void updateData(List<Integer> data) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("BEGIN TRANSACTION");

        ContentValues values = new ContentValues();
        values.put("sent", 1);
        for (int iset : data) {

            db.update(TABLE_DATA, values, "id = ? ", new String[]{iset + ""});
        }

        db.execSQL("END TRANSACTION");
        db.close();
    }

    /**
     * Returns up to SEND_LIMIT unsent records as JSON objects with keys tp, id, fn and dt. The id
     * is read as text. A row that fails to convert is printed and left out, and the rest are still
     * returned.
     */
    public JSONArray getAllData() {

        JSONArray smsData = new JSONArray();
        String selectQuery = "SELECT type,id,fn,dt FROM " + TABLE_DATA + " WHERE (sent is null or sent = 0) limit " + SEND_LIMIT;

        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null)
            return smsData;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {

                JSONObject smsRow = new JSONObject();
                try {
                    smsRow.put("tp", cursor.getString(0));
                    smsRow.put("id", cursor.getString(1));
                    smsRow.put("fn", cursor.getString(2));
                    smsRow.put("dt", cursor.getString(3));

                    smsData.put(smsRow);
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return smsData;
    }

    /**
     * Returns up to lastN of the newest fixes not flagged by updateLocSms, newest first, whether
     * sent or not. Unlike getAllLocations, the net flag is not read.
     */
    public List<LocationRow> getLastNLocations(int lastN) {
        List<LocationRow> locationRowList = new ArrayList<LocationRow>();

        String selectQuery = "SELECT * FROM " + TABLE_LOCATION
                + " WHERE (sms is null or sms = 0) ORDER BY time DESC LIMIT " + lastN;

        SQLiteDatabase db = this.getReadableDatabase();

        LocationRow lrow;

        if (db != null) {
            try {
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        lrow = new LocationRow();
                        lrow.set_id(cursor.getInt(0));
                        lrow.set_latitude(cursor.getDouble(1));
                        lrow.set_longitude(cursor.getDouble(2));
                        lrow.set_time(cursor.getLong(3));
                        lrow.set_speed(cursor.getInt(4));
                        lrow.set_accuracy(cursor.getFloat(5));
                        lrow.set_altitude(cursor.getDouble(6));
                        lrow.set_battery(cursor.getInt(7));
                        lrow.set_provider(cursor.getString(8));
                        lrow.set_extra(cursor.getString(9));
                        locationRowList.add(lrow);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.d("DB", "db busy");
                e.printStackTrace();
            }
        }
        return locationRowList;
    }


    /**
     * Inserts the setting, or replaces the row whose name already exists.
     */
    public void addOrUpdateSetting(Setting s) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("name", s.get_name());
        values.put("value", s.get_value());

        db.replace(TABLE_SETTINGS, null, values);
        db.close();
    }


    /**
     * Returns the stored value, or an empty string when the name is absent. The primary key allows
     * at most one matching row.
     */
    public String getSettingByName(String name) {

        String value = "";

        String selectQuery = "SELECT value FROM " + TABLE_SETTINGS
                + " WHERE name=?";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{name});

        if (cursor.moveToFirst()) {
            do {
                value = cursor.getString(0);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return value;
    }




    /**
     * Removes every row of the locations table, whatever its time.
     */
    public void ClearToday() {

        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("DELETE FROM " + TABLE_LOCATION);
        db.close();
    }

    /**
     * Flags one fix by _id. This drops it from getLastNLocations and adds it to
     * getRowLocationCountSms.
     */
    public void updateLocSms(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE " + TABLE_LOCATION + " SET sms=1 WHERE _id=" + id);
        db.close();
    }

    /**
     * Empties all three tables while keeping their schema.
     */
    public void clearAllDB() {

        truncate(TABLE_DATA);
        truncate(TABLE_LOCATION);
        truncate(TABLE_SETTINGS);

    }

}
