/*
 * Reads the "status_tracking" setting from the local database and, while it equals "start", takes
 * high-accuracy fused location fixes every ten seconds. Each fix is written to the database
 * through saveLocation, which drops repeats and fixes that come too soon. It then goes to
 * LocationChanged, which throttles against the time stored in shared preferences, stores the
 * latest position there and broadcasts a pipe-separated summary with a mock flag. A handler task
 * re-reads the setting every five seconds and renews the updates. A GPS-only LocationManager path,
 * with a listener that filters by age and accuracy, also feeds LocationChanged.
 */
package mn.btgt.tracker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Locale;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.LocationRow;
import mn.btgt.tracker.library.StaticLib;

public class getLocationOnce extends Service {
    private Context myContext;
    private MyLocationListener listenerGps;
    public LocationManager locationManager;
    /**
     * Reloaded from the "time" preference on every LocationChanged call; it is the baseline for
     * that method's throttle.
     */
    private long last_loc_time;
    /**
     * In milliseconds; used as the fused request interval and in both the saveLocation and
     * LocationChanged time checks.
     */
    private static int interval=10000;
    private LocationRequest locationRequest;
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Last fix written to the database; saveLocation compares each new fix against it.
     */
    private Location lastL;
    private LocationDB db;
    private Handler hdlr;
    /**
     * Baseline for isBetterLocation; while it is null, every fix passes.
     */
    private Location previousBestLocation = null;
    private boolean roadTrack;
    int count = 0;
    /**
     * Refreshed by getBattery inside saveLocation, so the broadcast string carries the level read
     * at the last database write.
     */
    private int battery_level;

    /**
     * Runs on hdlr's thread and reposts itself every 5 s; count only feeds the log line.
     */
    Runnable statusCheckTask = new Runnable() {
        @Override
        public void run() {
            Log.d("gpsService",  "Run test count: " + count+" battery :"+battery_level );
            String status = db.getSettingByName("status_tracking");
            roadTrack = status.equals("start");
            count++;
            if (roadTrack) {
                // tracking may have been switched on after the service started
                if (mFusedLocationClient == null || locationRequest == null) {
                    startLocationUpdates();
                } else {
                    // Passes the same callback object each time, so the single
                    // removeLocationUpdates call in onDestroy can cancel it.
                    mFusedLocationClient.requestLocationUpdates(locationRequest,
                            locationCallback,
                            Looper.myLooper());
                }
            }
            // Re-posts itself until onDestroy removes it.
            hdlr.postDelayed(this, 5000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        myContext = getApplicationContext();
        // The context and database must exist before statusCheckTask and the location callback
        // run, because both read settings through db.
        db = new LocationDB(myContext);
        String status = db.getSettingByName("status_tracking");
        roadTrack = status.equals("start");
        Log.d("SERVICE ", "onStartCommand:"+ StaticLib.longToStrDateTimeSec(System.currentTimeMillis()) + " " + status);
        if (roadTrack) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(myContext);
            startLocationUpdates();
        }
        // A no-argument Handler binds to the looper of the calling thread, so the status task and
        // the Looper.myLooper() calls inside it run there.
        hdlr = new Handler();
        hdlr.post(statusCheckTask);

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null redelivery does no harm.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("gpsService", "onDestroy()");
        // Removing the task first stops the self-reposting loop before location updates are
        // cancelled.
        hdlr.removeCallbacks(statusCheckTask);
        if (mFusedLocationClient != null) mFusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    /**
     * Returns a percentage. On older devices it is level over scale times 100: level 45, scale 50
     * gives 0.9, so 90. With no battery intent, -1/-1 gives 1.0, so 100.
     */
    private int getBattery(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            BatteryManager batteryManager = (BatteryManager) myContext.getSystemService(BATTERY_SERVICE);
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else{
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the current sticky battery intent without registering
            // anything.
            Intent batteryStatus = myContext.registerReceiver(null, iFilter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            double batteryPct = level / (double) scale;

            return (int) (batteryPct * 100);
        }
    }

    BroadcastReceiver batteryBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Stores the raw "level" extra without dividing by the scale.
            battery_level = intent.getIntExtra("level", 0);
            Log.d("BATTERY", String.valueOf(battery_level));
        }
    };


    /**
     * A non-empty str skips the same-coordinates check but not the time check. Speed goes from m/s
     * to km/h, truncated: 5.5 m/s gives 19.8, so 19.
     */
    private void saveLocation(Location loc, String str){
        int speed = (int) (3.6f * loc.getSpeed());
        if (lastL != null) {
            if (str.length() == 0 && lastL.getLatitude() == loc.getLatitude() && lastL.getLongitude() == loc.getLongitude()) return;
            // Fixes less than 9900 ms after the last stored one are dropped; the 100 ms slack
            // keeps a fix that arrives at 9950 ms on a ten-second schedule.
            if (loc.getTime() - lastL.getTime() < interval - 100) return;
        }
        battery_level = getBattery();
        lastL = loc;
        // A battery reading of 0 is recorded as -1.
        LocationRow last_loc = new LocationRow(loc.getLatitude(), loc.getLongitude(), loc.getTime(), speed, loc.getAccuracy(), loc.getAltitude(), battery_level == 0 ? -1 : battery_level, loc.getProvider(), str);
        db.addLocation(last_loc);
    }

    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * The setting is read again for each result, so switching tracking off stops database writes
     * at once. LocationChanged still runs either way.
     */
    private LocationCallback locationCallback = new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location curL = locationResult.getLastLocation();
            String status = db.getSettingByName("status_tracking");
            roadTrack = status.equals("start");
            if (roadTrack) saveLocation(curL,"");
            LocationChanged(curL);
        }
    };

    /**
     * Rebuilds the request and client each time it is called; updates are delivered on the calling
     * thread's looper.
     */
    private void  startLocationUpdates(){
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(interval);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(myContext);
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Creates the listener and manager only once. Any exception from the request, such as a denied
     * permission, is printed and ignored.
     */
    private void StartLocation() {
        Log.d("myGPS", "StartLocation()");
        if (listenerGps == null) listenerGps  = new MyLocationListener();
        try {
            if (locationManager == null) locationManager = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, StaticLib.MIN_TIME_BW_UPDATES, StaticLib.MIN_DISTANCE_CHANGE_FOR_UPDATES, listenerGps);
            Log.d("myGPS", "locationManager requestLocationUpdates()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The throttle uses the stored "time" preference, which defaults to 0, so the first fix
     * passes. Stored 1000 and a fix at 10500 give 9500, which is under 10000, so that fix is
     * skipped.
     */
    public void LocationChanged(Location location) {
        boolean isfake = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) isfake = location.isFromMockProvider();

        SharedPreferences prefs = myContext.getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE);
        last_loc_time = prefs.getLong("time", 0);
        if (location == null) return ;

        long time = location.getTime() - last_loc_time;
        if (time < interval) return ;

        // Rounded here but truncated in saveLocation: 5.5 m/s is 20 in the broadcast and 19 in the
        // database.
        int speed = Math.round(3.6F * location.getSpeed());
        // Fields in order: latitude, longitude, formatted time, battery, speed, accuracy rounded
        // up, altitude, epoch milliseconds, provider. The coordinates use the default locale,
        // unlike the preference values below.
        String mainStr = String.format("%.6f",location.getLatitude())+"|"+String.format("%.6f",location.getLongitude())+"|"
                +StaticLib.longToStrDateTimeSec(location.getTime())+"|"+battery_level+"|"+speed+
                "|"+(int)Math.ceil(location.getAccuracy())+"|"+(int)location.getAltitude()+"|"+
                location.getTime()+"|"+location.getProvider();

        Log.d("gpsService", mainStr );

        // Every broadcast fix is stored, so the check above throttles the next one. Other screens
        // read lat and long back as numbers, whatever the locale.
        SharedPreferences.Editor editor = myContext.getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE).edit();
        editor.putLong("time", location.getTime());
        editor.putString("lat", String.format(Locale.US, "%.6f", location.getLatitude()));
        editor.putString("long", String.format(Locale.US, "%.6f", location.getLongitude()));
        editor.putInt("speed", Math.round(location.getSpeed()));
        editor.commit();
        // Receivers tell this event apart by the VALUE extra; FAKE is "1" for a mock fix and "0"
        // otherwise.
        Intent intent = new Intent("mn.btgt.tracker2.MAIN");
        intent.putExtra("VALUE",StaticLib.BROADCAST_LOCATION_CHANGED);
        intent.putExtra("LASTSTR", mainStr);
        if (isfake) intent.putExtra("FAKE", "1"); else intent.putExtra("FAKE", "0");
        myContext.sendBroadcast(intent);
    }

    class MyLocationListener implements LocationListener {
        public MyLocationListener(){

        }
        public void onLocationChanged(Location loc) {
            Log.d("MyLocationListener ", "Location changed");
            if(isBetterLocation(loc, previousBestLocation)) LocationChanged(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("Gps onProviderDisabled", "");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("Gps onProviderEnabled", "");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("Gps onStatusChanged", "p:"+provider);
        }

        /**
         * Example: a fix 30 s newer with accuracy 25 against 10 gives a delta of 15, which is less
         * accurate but not by more than 200. It is accepted only if both fixes come from the same
         * provider.
         */
        protected boolean isBetterLocation(Location location, Location currentBestLocation) {
            if (currentBestLocation == null) return true;

            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) return true;
            else if (isSignificantlyOlder) return false;

            // The cast truncates, so 10.9 minus 10.2 gives 0, and the fix counts as neither more
            // nor less accurate.
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
            boolean isFromSameProvider = isSameProvider(location.getProvider(),
                    currentBestLocation.getProvider());

            if (isMoreAccurate) return true;
            else if (isNewer && !isLessAccurate) return true;
            else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;

            return false;
        }

        /**
         * Two null providers count as the same; a null and a non-null provider do not.
         */
        private boolean isSameProvider(String provider1, String provider2) {
            if (provider1 == null) {
                return provider2 == null;
            }
            return provider1.equals(provider2);
        }
    }
}
