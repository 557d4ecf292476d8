/*
 * Main screen of a location tracker. On create it applies the saved display language, loads the
 * device identity from preferences or from a checksum-verified file, asks for permissions, starts
 * the location service and schedules a repeating upload check. A broadcast receiver, registered in
 * onResume and unregistered in onStop, receives each new location row. getSPLocation shows that
 * row in the labels, stores it as "last_row" in the "tracker_preferences" preferences and passes
 * it to the foreground notification. uploadLocation sends stored LocationDB rows as one JSON POST
 * once more than MAX_DELAY seconds have passed since the last attempt. The power toggle writes the
 * "status_tracking" setting and refuses to stop inside today's scheduled work hours.
 */
package mn.btgt.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.LocationRow;
import mn.btgt.tracker.database.Setting;
import mn.btgt.tracker.library.CustomRequest;
import mn.btgt.tracker.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static Locale mLocale;
    LocationDB  db;
    private String myDevId;
    private String myIMEI;
    private String myPass;

    Context context;

    TextView    lbl_username;
    TextView    lbl_company;
    TextView    lbl_internet_connection;
    TextView    lbl_gps_connection;
    TextView    lbl_lat,lbl_long,lbl_time,lbl_speed,lbl_accuracy,lbl_battery,lbl_altitude,lbl_info;
    private  RequestQueue VR;
    /**
     * MAX_DELAY is in seconds and is static, so every instance shares it. onCreate loads it from
     * "max_delay" and updateMaxDelay changes it, so a new value applies from the next upload
     * check.
     */
    private static int interval = 10000, MAX_DELAY = 60;//second
    private BroadcastReceiver mReceiver;//for location updates
    private IntentFilter myFilter; // for registering the BR

    private SharedPreferences sharedPrefs;
    private long lastAlarm;
    private Handler hdlr;
    /**
     * Language code last applied by changeLangView. changeLangEN and changeLangMN compare against
     * it so they skip a restart when that language is already showing.
     */
    private String  window_lang = "";

    String username = "";
    String password;
    String company;

    /**
     * Mirrors the "status_tracking" database setting ("start" means true). updateNotification only
     * acts while it is true.
     */
    private boolean gps_tracking = false;

    /**
     * Today's work window as hour and minute pairs, filled by getSharedPrefs. Each one is 0 when
     * its setting is missing or not numeric.
     */
    int starth;
    int startm;
    int stoph;
    int stopm;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language must be applied before setContentView so the layout inflates with that
        // locale's strings. Passing false updates the configuration without saving or restarting.
        sharedPrefs = getSharedPreferences("tracker_preferences", MODE_PRIVATE);
        String sharedLANG = sharedPrefs.getString("lang_view", "mn");
        changeLangView(sharedLANG,false);

        setContentView(R.layout.activity_main);
        setTitle(getText(R.string.app_name)+" "+ StaticLib.myAppVersion(this));

        context = getApplicationContext();

        db   = new LocationDB(context);
        initViews();


        // Identity defaults to empty strings until a preference or the file below supplies it.
        myIMEI = sharedPrefs.getString("device_imei","");
        myDevId = sharedPrefs.getString("device_android_id","");
        myPass = sharedPrefs.getString("password","");
        MAX_DELAY = sharedPrefs.getInt("max_delay",60);

        requestAllPremissionCheck();
        // The file is only parsed when it holds more than 20 characters, as
        // "androidId|imei|checksum". It is accepted only when the checksum equals the MD5 of the
        // IMEI plus a fixed suffix. Otherwise a toast shows the raw text.
        String imei_str = StaticLib.readFromFile(context);
        if(imei_str.length()>20){
            String[] parts = imei_str.split("\\|");
            for(int x=0;x<parts.length;x++){
                Log.d("imei str", x+" :"+parts[x]);
            }
            if(parts[2].equals(StaticLib.MD5_Hash(parts[1]+"SALT_PLACEHOLDER"))){
                myDevId = parts[0];
                myIMEI = parts[1];
                SharedPreferences.Editor editor =
                        getSharedPreferences("tracker_preferences", MODE_PRIVATE).edit();
                editor.putString("device_imei", myIMEI);
                editor.putString("device_android_id", myDevId);
                // The password is written back as it was read from preferences, so only the two
                // identity values actually change.
                editor.putString("password", myPass);
                editor.commit();
            }else{
                Toast.makeText(context, "imei str wrong"+ imei_str, Toast.LENGTH_SHORT).show();
            }
        }
        if(myIMEI.length()<8){
            Log.d("ganaa log", "getAndroiId getImei");
        }
        // Starts the getLocationOnce service unless one is already running, so reopening the
        // screen does not start a second copy.
        startLoop();

        // The handler is created on the UI thread, so rnlNotif runs there. It is posted
        // immediately and then reposts itself until onDestroy removes it.
        hdlr = new Handler();
        hdlr.post(rnlNotif);


        //BROADCASTRECEIVER FOR LOCATION
        myFilter = new IntentFilter("mn.btgt.tracker2.MAIN");
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int value = intent.getIntExtra( "VALUE", 0 );
                int tracking = intent.getIntExtra("TRACKING",0);
                String lastRow = intent.getStringExtra("LASTSTR");
                String msg = intent.getStringExtra("FAKE");

                Log.d("Broadcast ", "BR value : "+value+" tracking "+tracking);
                switch(value)
                {
                    case StaticLib.BROADCAST_LOCATION_CHANGED: {
                        // The warning toast appears first, but the row is still displayed and
                        // stored.
                        if(msg.equals("1")) Toast.makeText(context, "FAKE GPS SOURCE DETECTED!!!", Toast.LENGTH_LONG).show();
                        getSPLocation(lastRow);
                        break;
                    }
                    default:
                        break;
                }

            }

        };
        //END BR FOR LOCATION
    }

    @Override
    protected void onStop()
    {
        // Pairs with the registerReceiver call in onResume, so location updates reach the labels
        // only while the screen is between those two callbacks.
        this.unregisterReceiver(this.mReceiver);

        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }


    /**
     * Checks for an upload every 5000 ms. uploadLocation returns early until MAX_DELAY has passed,
     * so with the default of 60 seconds a real POST happens at most about every 65 seconds.
     */
    Runnable rnlNotif = new Runnable() {
        @Override
        public void run() {
            notif_counter++;
            Log.d("MainHandler", "Run count: "+notif_counter);
            uploadLocation();
            hdlr.postDelayed(this, 5000);

        }
    };
    /**
     * Static run counter, used only in the log line above.
     */
    static int notif_counter = 0;

    /**
     * On API 23 and above, it first opens the battery-optimisation exemption screen if the app is
     * not exempt. If all nine permissions are granted it saves the identity; otherwise it requests
     * them, and onRequestPermissionsResult finishes the job. Below API 23 permissions come with
     * installation, so it saves directly.
     */
    public void requestAllPremissionCheck(){
        Log.d("ganaa log", "requestAllPremissionCheck : m=23 SDK_INT "+Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("ganaa log", "requestAllPremissionCheck m= sdk");
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }

            if (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                    &&  checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&  checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&  checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                    &&  checkSelfPermission(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE) == PackageManager.PERMISSION_GRANTED
                    &&  checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED
                    &&  checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    &&  checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    &&  checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED){
                SharedPreferences.Editor editor =
                        getSharedPreferences("tracker_preferences", MODE_PRIVATE).edit();
                editor.putString("device_imei", myIMEI);
                editor.putString("device_android_id", myDevId);
                editor.putString("password", myPass);
                editor.commit();
            }else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
                        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        }, StaticLib.MY_PERMISSIONS_REQUEST_FINE_GPS_LOCATION);
            }
        }else{
            SharedPreferences.Editor editor =
                    getSharedPreferences("tracker_preferences", MODE_PRIVATE).edit();
            editor.putString("device_imei", myIMEI);
            editor.putString("device_android_id", myDevId);
            editor.putString("password", myPass);
            editor.commit();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result decides, which is WRITE_EXTERNAL_STORAGE given the order used in
        // requestAllPremissionCheck. The other grants do not affect whether the identity is saved.
        if (requestCode == StaticLib.MY_PERMISSIONS_REQUEST_FINE_GPS_LOCATION) {
            // an interrupted request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SharedPreferences.Editor editor =
                        getSharedPreferences("tracker_preferences", MODE_PRIVATE).edit();
                editor.putString("device_imei", myIMEI);
                editor.putString("device_android_id", myDevId);
                editor.putString("password", myPass);
                editor.commit();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // After registering, it reloads the toggle state and today's schedule, then redraws the
        // last stored row by passing null.
        this.registerReceiver( this.mReceiver, this.myFilter );
        getSharedPrefs();

        getSPLocation(null);

    }


    /**
     * Stores the epoch-millisecond time of the last upload attempt. uploadLocation reads it to
     * space out requests.
     */
    private void updateLastUload(Long time){
        SharedPreferences.Editor editor =
                getSharedPreferences("tracker_preferences", MODE_PRIVATE).edit();
        editor.putLong("last_upload", time);
        editor.commit();
    }
    /**
     * Saves the delay and updates the static field at once. For example, 86400 pauses uploads for
     * one day.
     */
    private void updateMaxDelay(int delay){
        SharedPreferences.Editor editor =
                getSharedPreferences("tracker_preferences", MODE_PRIVATE).edit();
        editor.putInt("max_delay", delay);
        MAX_DELAY =delay;
        editor.commit();
    }

    /**
     * Elapsed time is measured in whole seconds. Example: last upload at 1,000,000 ms and now
     * 1,061,000 ms gives upInt 61, which exceeds 60, so it uploads; at 1,060,000 ms upInt is 60
     * and it returns. The stored default of 100 ms makes the first check after install pass.
     */
    private void uploadLocation() {
        long last_upload = sharedPrefs.getLong("last_upload", 100);
        Long now = System.currentTimeMillis();
        Long upInt = (now - last_upload)/1000;
        Log.d("sendData", " Last "+last_upload+" upInt :"+upInt+" maxDelay :"+MAX_DELAY);

        if(upInt<=MAX_DELAY) return;

        HashMap<String, String> mRequestParams = new HashMap<String, String>();

        // Takes up to UPLOAD_DATA_LIMIT rows. A row whose JSON building throws is logged and left
        // out of the array, but rowcount still counts it.
        List<LocationRow> locations_n = db.getAllLocations(StaticLib.UPLOAD_DATA_LIMIT);
        JSONArray list = new JSONArray();
        if(locations_n.size()>0) {
            for (LocationRow loc : locations_n) {
                JSONObject jrow = new JSONObject();
                try {
                    jrow.put("tme", loc.get_time());
                    jrow.put("lat", loc.get_latitude());
                    jrow.put("lng", loc.get_longitude());
                    jrow.put("spd", loc.get_speed());
                    jrow.put("acc", loc.get_accuracy());
                    jrow.put("ext", loc.get_extra());
                    jrow.put("bat", loc.get_battery());
                    list.put(jrow);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mRequestParams.put("jsonStr", list.toString());
            mRequestParams.put("rowcount", String.valueOf(locations_n.size()));
            // The timestamp is updated before the request is sent, so a failed request is not
            // retried until MAX_DELAY passes again. With no rows it is never updated, so every
            // tick queries the database again.
            updateLastUload(now);
            CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, StaticLib.URL_SEND_LOCATION, myIMEI, myDevId, myPass, mRequestParams, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Log.d("upload result:", response.toString());
                    try {
                        JSONObject item = response.getJSONObject(0);
                        Log.d("success","success : "+item.getInt("success"));
                        if (item.getInt("success") == 1) {
                            // success 1 calls update100 with the same limit used to select the
                            // batch. Error -11 means the device is not registered, so uploads back
                            // off for a day. Malformed responses, such as an empty array or a
                            // missing key, are only logged.
                            db.update100("locations", StaticLib.UPLOAD_DATA_LIMIT);
                        }else if(item.getInt("error")==-11){
                            updateMaxDelay(86400);
                            Toast.makeText(context, getString(R.string.not_registerd_device), Toast.LENGTH_LONG).show();
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures are only logged. The rows stay in the database for the next
                    // attempt.
                    Log.d("upload error", error.toString());
                }
            });

            VR.add(jsObjRequest);//end of network send
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it. Yes opens the system location
     * settings and No just closes it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.please_turn_on_gps))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onPause () {
        Log.d("ganaa log", "Main activiry onPause");
        super.onPause();
        exitBR();
    }

    private void exitBR(){
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Removes pending runs of rnlNotif so the upload loop ends with the activity.
        hdlr.removeCallbacks(rnlNotif);
        exitBR();
    }


    /**
     * Must run after setContentView. The power toggle stays disabled until getSharedPrefs finds a
     * username. It also creates the Volley queue that uploadLocation uses.
     */
    private void initViews() {
        ToggleButton btn_power = (ToggleButton) findViewById(R.id.btn_power);
        lbl_username = (TextView) findViewById(R.id.lbl_registration);
        lbl_company = (TextView) findViewById(R.id.lbl_company);
        lbl_internet_connection = (TextView) findViewById(R.id.lbl_internet_connection);
        lbl_gps_connection = (TextView) findViewById(R.id.lbl_gps_connection);

        lbl_lat = (TextView) findViewById(R.id.lbl_lat);
        lbl_long = (TextView) findViewById(R.id.lbl_long);
        lbl_altitude = (TextView) findViewById(R.id.lbl_altitute);
        lbl_time = (TextView) findViewById(R.id.lbl_time);
        lbl_speed = (TextView) findViewById(R.id.lbl_speed);
        lbl_accuracy = (TextView) findViewById(R.id.lbl_accuracy);
        lbl_battery = (TextView) findViewById(R.id.lbl_battery);
        lbl_info = (TextView) findViewById(R.id.lbl_info);

        btn_power.setEnabled(false);

        TextView versionView = (TextView) findViewById(R.id.txtAppVersion);

        VR =  Volley.newRequestQueue(this);
        versionView.setText(getString(R.string.appVersion)+StaticLib.myAppVersion(this));
    }




    /**
     * Switching on always saves "start". Switching off compares minutes since midnight against
     * today's window, with strict bounds. Example: a 9:00–18:00 window is 540–1080; at 12:30 (750)
     * the toggle is forced back on and "start" is kept, while at 18:00 (1080) stopping is allowed.
     * An all-zero schedule never contains the current time, so stopping is always allowed.
     */
    public void onBtnPowerClick(View view) {
        // Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();
        Log.d("ON Button clicked: ", "Button: "+(on?"on":"off"));
        Setting set;
        if(on) {
            gps_tracking = true;
            set = new Setting("status_tracking", "start");
        }
        else
            {

                Calendar cur_cal = new GregorianCalendar();
                cur_cal.setTimeInMillis(System.currentTimeMillis());
                int hour = cur_cal.get(Calendar.HOUR_OF_DAY);
                int min = cur_cal.get(Calendar.MINUTE);
                int c = (hour*60+min);
                int starttimemin = starth*60+startm;
                int stoptimemin = stoph*60+stopm;
            if ((starttimemin<c)&&(c<stoptimemin)){
                Toast.makeText(context , getString(R.string.notstopwork)+starth+":"+startm+"-"+stoph+":"+stopm+"  "+hour+":"+min, Toast.LENGTH_SHORT).show();
                ((ToggleButton) view).setChecked(true);
                set = new Setting("status_tracking", "start");
                } else{
                    set = new Setting("status_tracking", "stop");
                gps_tracking = false;
                notificationStop();
            }
        }
        // Either branch saves the chosen state, so the toggle shown by getSharedPrefs on the next
        // resume matches it.
        db.addOrUpdateSetting(set);
    }


    private void getSharedPrefs(){
        SharedPreferences sharedPrefs = getSharedPreferences(
                "tracker_preferences", MODE_PRIVATE);

            username = sharedPrefs.getString("username", "");
            password = sharedPrefs.getString("password", "");
            company = sharedPrefs.getString("company", "");


        // Tracking state comes from the database setting, not from preferences.
        gps_tracking = db.getSettingByName("status_tracking").equals("start");
        // today's work hours from the weekly schedule that SettingsActivity stores (monsh, monsm, moneh, monem ...)
        String today = String.format(Locale.ENGLISH, "%ta", Calendar.getInstance()).toLowerCase();
        starth = getScheduleValue(today + "sh");
        startm = getScheduleValue(today + "sm");
        stoph = getScheduleValue(today + "eh");
        stopm = getScheduleValue(today + "em");

        ToggleButton btn_power = (ToggleButton) findViewById(R.id.btn_power);
        // Tracking can only be toggled once a username is stored. The user and company labels are
        // filled only in that case.
        if (username.length()>0){
            btn_power.setEnabled(true);
            lbl_username.setText(username);
            lbl_company.setText(company);
        }else{
            btn_power.setEnabled(false);
        }


        btn_power.setChecked(gps_tracking);
    }

    /**
     * A missing or non-numeric value counts as 0, which gives a window that disables the stop
     * check.
     */
    private int getScheduleValue(String name){
        String value = db.getSettingByName(name);
        return StaticLib.isNumeric(value) ? Integer.parseInt(value) : 0;
    }

    //sp location get and update ui panel
    // row format: latitude|longitude|time|battery|speed|accuracy|altitude|location time (ms)
    private void getSPLocation(String gps_val) {
        // A null argument means redraw the stored row. A missing or short row with fewer than 8
        // fields returns before touching any label or preference.
        if (gps_val==null) gps_val = sharedPrefs.getString("last_row", "");
        String[] separated = gps_val.split("\\|");

        if(separated.length<8) return;
        lbl_lat.setText(separated[0]);
        lbl_long.setText(separated[1]);
        lbl_time.setText(separated[2]);
        lbl_battery.setText(separated[3]+"%");
        // Speed and accuracy must be integer text, since Integer.valueOf throws on decimals.
        int spd = Integer.valueOf(separated[4]);
        int accr = Integer.valueOf(separated[5]);
        lbl_altitude.setText(separated[6]+" "+getString(R.string.label_meter));
        Long locTime = Long.valueOf(separated[7]);
        Log.d("MainAct", "locTime() "+separated[7]);
        // Age of the fix in seconds, compared against 300 below.
        long timeMiss = (System.currentTimeMillis()-locTime)/1000;
        double distance = db.getTodayDistance();

        lbl_accuracy.setText(accr+" "+getString(R.string.label_meter));
        lbl_speed.setText(spd+" "+getString(R.string.label_unit_speed));

        // Speeds of 50 and above turn red and anything lower turns green, so the two checks
        // together cover every value.
        if(spd>=50){
            lbl_speed.setTextColor(getResources().getColor(R.color.DarkRed));
        }

        if(spd<50){
            lbl_speed.setTextColor(getResources().getColor(R.color.DarkGreen));
        }
        // A stale fix (over 300 s) with good accuracy shows the time-miss text. Accuracy above
        // MIN_ACCURACY shows low accuracy. A fresh fix otherwise shows normal. Accuracy exactly
        // equal to MIN_ACCURACY while stale, or an age of exactly 300 s, matches no branch and
        // leaves the previous text.
        if((timeMiss>300)&&(accr<StaticLib.MIN_ACCURACY)){
            lbl_info.setText(getString(R.string.gps_time_miss));
        }else if(accr>StaticLib.MIN_ACCURACY){
            lbl_info.setText(getString(R.string.gps_low_acc));
        }else if(timeMiss<300){
            lbl_info.setText(getString(R.string.gps_working_normaly));
        }

        if(StaticLib.isConnectedToInternet(context)) {
            lbl_internet_connection.setText(getString(R.string.yes));
            lbl_internet_connection.setTextColor(getResources().getColor(R.color.DarkGreen));
        }
        else {
            lbl_internet_connection.setText(getString(R.string.no));
            lbl_internet_connection.setTextColor(getResources().getColor(R.color.DarkRed));
        }

        if(StaticLib.isGpsOn(context)) {
            lbl_gps_connection.setText(getString(R.string.yes));
            lbl_gps_connection.setTextColor(getResources().getColor(R.color.DarkGreen));
        }
        else {
            lbl_gps_connection.setText(getString(R.string.no));
            lbl_gps_connection.setTextColor(getResources().getColor(R.color.DarkRed));
        }



        // Saving the row lets onResume redraw the panel from preferences before the next broadcast
        // arrives.
        SharedPreferences.Editor editor = getSharedPreferences("tracker_preferences", MODE_PRIVATE).edit();
        editor.putString("last_row", gps_val);
        editor.commit();

        // Today's distance is shown with one decimal, for example 12.345 becomes "12.3".
        String todayKM = getString(R.string.label_distance)+" "+String.format("%.1f", distance)+getString(R.string.label_unit_km);
        String Text1 = separated[0]+"/"+separated[1]+" "+getString(R.string.label_speed)+spd+getString(R.string.label_unit_speed);
        updateNotification(Text1, todayKM);
    }

    private void startLoop(){
        if (!isMainServiceRunning("getLocationOnce")) {
            Intent locationIntent = new Intent(this, getLocationOnce.class);
            startService(locationIntent);
        }else {
            Log.d("mainGSP", "getLocationOnce service already running");
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void gotoSettings(View view){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void gotoMap(View view){
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //check is this tracking service running
    private boolean isMainServiceRunning(String Sname){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();

            while (i.hasNext()) {
                ActivityManager.RunningServiceInfo runningService = i.next();
                String ss = runningService.service.getClassName();
                Log.d("ganaa log", "All service found :"+ss);
                if(ss.endsWith(Sname)){
                    return true;
                }
            }
        }catch (Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Does nothing while tracking is off. Otherwise it starts the notification service as a
     * foreground service, and each call sends fresh title, position and distance extras.
     */
    public void updateNotification(String value, String inputtime) {
        if(gps_tracking==true) {
            String inputTitle = getString(R.string.notif_running_title);
            Intent serviceIntent = new Intent(this, NotificationService.class);
            serviceIntent.putExtra("inputExtra", value);
            serviceIntent.putExtra("inputTime", inputtime);
            serviceIntent.putExtra("inputTitle", inputTitle);
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Called when tracking is switched off, so the notification stops along with it.
     */
    public void notificationStop() {
        Intent serviceIntent = new Intent(this, NotificationService.class);
        stopService(serviceIntent);
    }
    //сонголтоос хамаарч дэлгэцийг оруулж ирдэг хэсэг
    private void changeLangView (String lang, boolean save){
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        window_lang = lang;
        if (save){
            SharedPreferences.Editor editor = getSharedPreferences("tracker_preferences", MODE_PRIVATE).edit();
            editor.putString("lang_view", lang);
            editor.commit();
            finish();
            startActivity(getIntent());
        }
    }

    public void changeLangEN(View view){
        // Skips the restart when this language is already applied.
        if(!window_lang.equals(""))changeLangView("", true);
    }

    public void changeLangMN(View view){
        if(!window_lang.equals("mn"))changeLangView("mn", true);
    }

    /**
     * Unlike the EN and MN handlers, it reapplies and restarts even when this language is already
     * showing.
     */
    public void changeLangCN(View view){
        changeLangView("cn", true);
    }

    /**
     * Only shows a toast, and the language does not change.
     */
    public void changeLangRU(View view){
        Toast.makeText(context, "Скоро будет...", Toast.LENGTH_SHORT).show();
    }


}
