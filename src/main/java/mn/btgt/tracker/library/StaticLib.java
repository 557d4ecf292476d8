/*
 * Holds shared constants and static helpers for the tracker app. These cover preference keys,
 * server URLs built from one base address, request signing, number and date formatting, Cyrillic
 * lowercasing and transliteration, a heading between two map points, and a one-line config file on
 * external storage. State lives in static fields; appV is rewritten by myAppVersion and is sent by
 * CustomRequest as a header. getSecretCode builds on MD5_Hash, and getAngle builds on wrapAngle.
 */
package mn.btgt.tracker.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public class StaticLib {

    public static final int MY_PERMISSIONS_REQUEST_FINE_GPS_LOCATION = 11;

    public static final String FILE_KEY = "FILE_KEY_PLACEHOLDER";

    private static final String ALLOWED_CHARACTERS = "0123456789ABDCEFGHKP";

    public static final String COMPANY = "company";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String PREF_IMEI = "device_imei";
    public static final String PREF_ANDROID = "device_android_id";
    public static final String PREF_SPEED = "speed";
    public static final String PREF_TIME = "time";
    public static final String PREF_LONG = "long";
    public static final String PREF_LAT = "lat";
    public static final String MAX_DELAY = "max_delay";
    public static final String LAST_SEND = "last_upload";
    public static final String GPRS_FREQUENCY = "gprs_frequency";
    public static final String SEND_TYPE = "sendtype";
    public static final String DB_TRACKING = "status_tracking";
    public static final int UPLOAD_DATA_LIMIT = 300;
    public static final String DB_LASTROW = "last_row";

    private static final String ALLOWED_CHARACTERS_RANDOM = "23456789qwertyupasdfghjkzxcvbnm";
    /**
     * Default version string sent in the appV header until myAppVersion replaces it.
     */
    public static String appV = "123";
    public static final int BROADCAST_LOCATION_CHANGED = 10001;

    public static final String SETTINGS_KEY_ADD_CONTACT_LABEL = "add_contact_label";
    public static final String PREF_LIVE_SECRET = "liveSecret";
    public static final String SHOW_SHOPS = "show_shops";
    public static final String PREF_LAST_PLAN = "last_plan_shop";
    public static final String PREF_LANG = "lang_view";
    public static final String PREF_SHOW_DISTANCE = "show_distance";

    public static final String CONFIG_FILE_NAME = "btgt_config.file";

    public static int app_mode = 0;

    public static final String BROADCAST_ADDRESS = "mn.btgt.tracker2.MAIN";

    public static final long MIN_ACCURACY = 50;
    public static final int MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    public static final int MIN_TIME_BW_UPDATES = 500;

    public static final String SHARED_PREFS_NAME = "tracker_preferences";

    // runs and tests point the app at another server with -Dtracker.server=http://HOST:PORT/
    public static final String SERVICE_DN = System.getProperty("tracker.server", "https://api.tracker.example/");
    /**
     * The endpoint URLs below are concatenated from this when the class loads, so SERVICE_DN must
     * end in '/' and the property must be set before StaticLib is first used.
     */
    public static final String SERVICE_DOMAIN = SERVICE_DN + "tracker.php/";

    public static final String URL_GET_PASS = SERVICE_DOMAIN + "pass";
    public static final String URL_SEND_LOCATION = SERVICE_DOMAIN + "TrackerData";
    public static final String URL_GET_SHOPS = SERVICE_DOMAIN + "tseguud";
    public static final String ADMIN_PASS = "ADMIN_PASS_PLACEHOLDER";
    public static final String APP_NAME = "tracker";

    /**
     * Accepts an optional minus, then digits, then optionally a dot followed by digits: "-12.5"
     * and "7" match, while "1e3", ".5" and "" do not; a null argument throws.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    public static boolean isGpsOn(Context myContext) {
        LocationManager manager = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isConnectedToInternet(Context myContext) {
        ConnectionDetector cd = new ConnectionDetector(myContext);
        return cd.isConnectingToInternet();
    }

    /**
     * Formats in the device's default time zone and locale to minute precision; the Sec variant
     * below adds seconds.
     */
    public static CharSequence longToStrDateTime(long longDate) {
        java.util.Date date = new java.util.Date(longDate);
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String dateText = df2.format(date);
        return dateText;
    }

    public static CharSequence longToStrDateTimeSec(long longDate) {
        java.util.Date date = new java.util.Date(longDate);
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String dateText = df2.format(date);
        return dateText;
    }

    /**
     * Returns the lowercase hexadecimal MD5 digest of the string's bytes in the platform default
     * charset.
     */
    public static String MD5_Hash(String s) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(s.getBytes(), 0, s.length());
        // 32 hex digits, leading zeros kept
        String hash = String.format("%032x", new BigInteger(1, m.digest()));
        return hash;
    }

    /**
     * Keeps at most seven fraction digits and drops trailing zeros, with half-even rounding:
     * 47.92123456 gives "47.9212346". The decimal separator follows the default locale.
     */
    public static String decimalX(double f) {
        return new DecimalFormat("##.#######").format(f);
    }

    /**
     * Keeps at most one fraction digit: 12.34 gives "12.3" and 12.0 gives "12".
     */
    public static String decimal0(double f) {
        return new DecimalFormat("##.#").format(f);
    }

    public static String myAppVersion(Context myContext) {
        PackageInfo pack;
        try {
            pack = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
            // Builds "v" + versionName + "." + versionCode, so name 2.1 with code 15 gives
            // "v2.1.15", and stores it in appV as a side effect; if the lookup fails, the method
            // returns "00" and leaves appV unchanged.
            return appV = "v" + pack.versionName+"."+pack.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "00";
        }
    }

    // request signature sent with every request
    public static String getSecretCode(String imei, String time) {
        // Callers pass the same imei and time that go into the request, as CustomRequest does, so
        // the hash corresponds to the Imei and Time headers sent beside it.
        return MD5_Hash(imei + "SECRET_SALT_PLACEHOLDER" + time);
    }

    /**
     * Picks each character independently from ALLOWED_CHARACTERS_RANDOM using java.util.Random; a
     * size of 0 yields "", and a negative size throws from the StringBuilder constructor.
     */
    public static String getRandomString(int sizeOfRandomString) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS_RANDOM.charAt(random.nextInt(ALLOWED_CHARACTERS_RANDOM.length())));
        return sb.toString();
    }

    /**
     * Shifts by at most one full turn, so inputs in [-360, 720) land in [0, 360): 370 gives 10 and
     * -30 gives 330.
     */
    public static int wrapAngle(int angle) {
        int angleB = angle;
        if (angle >= 360)
            angleB -= 360;
        else if (angle < 0)
            angleB += 360;
        return angleB;
    }

    /**
     * Returns the heading in whole degrees from the first point toward the second, with 0 meaning
     * north and values increasing clockwise.
     */
    public static int getAngle(LatLng from, LatLng to) {
        Double DEGREE_PER_RADIAN = 57.2957795;
        Double RADIAN_PER_DEGREE = 0.017453;

        Double lat1 = to.latitude;
        Double lng1 = to.longitude;

        Double lat2 = from.latitude;
        Double lng2 = from.longitude;

        Double dLat = lat1 - lat2;
        Double dLng = lng1 - lng2;

        // atan2 of the east offset (scaled by the cosine of the target latitude) over the north
        // offset gives a bearing in (-180, 180]. A target due east gives 90, due south 180, and
        // due west -90, which wrapAngle turns into 270.
        int yaw = (int) Math.round(Math.atan2(dLng * Math.cos(lat1 * RADIAN_PER_DEGREE), dLat) * DEGREE_PER_RADIAN);
        return wrapAngle(yaw);
    }

    /**
     * Null, and anything that prints as empty, gives ""; strings pass through untouched; every
     * other value is cast to Number, rounded to two decimals and grouped in thousands.
     */
    public static String formatNumber(Object ob) {
        if (ob == null) {
            return "";
        } else if (String.valueOf(ob).equals("")) {
            return "";
        } else if (ob instanceof String) {
            return (String) ob;
        }
        String minus = "";
        // any number type, rounded with a '.' whatever the locale, so that Double.valueOf reads it
        String number = String.format(Locale.US, "%.2f", ((Number) ob).doubleValue());
        Double amount = Double.valueOf(number);
        // The sign is set aside because the replaceAll below strips everything except digits, dots
        // and commas. For example, -1234.567 rounds to -1234.57, formats as "-1,234.57", is
        // stripped to "1,234.57", and gets its "-" back.
        if (amount < 0)
            minus = "-";
        // Fraction digits are optional in this pattern, so 5.50 prints as "5.5" and 3.00 as "3".
        DecimalFormat formatter = new DecimalFormat("#,###.##");
        String f = formatter.format(amount);

        return minus + f.replaceAll("[^0-9\\.\\,]", "");
    }

    /**
     * Lowercases with the default locale, then transliterates each listed Cyrillic letter to
     * Latin. Every output is Latin and every search is Cyrillic, so the order of the replacements
     * never changes the result. Letters not listed, such as ъ and ь, are left as they are; "Улаан"
     * becomes "ulaan".
     */
    public static String unicodeStrLowerABC(String _str) {
        String lower_name = _str.toLowerCase()
                .replace("А", "a").replace("Б", "b").replace("В", "v").replace("Г", "g").replace("Д", "d").replace("Е", "e").replace("Ё", "yo")
                .replace("Ж", "j").replace("З", "z").replace("И", "i").replace("Й", "i").replace("К", "k")
                .replace("Л", "l").replace("М", "m").replace("Н", "h");
        lower_name = lower_name.replace("О", "o");
        lower_name = lower_name.replace("Ө", "u");
        lower_name = lower_name.replace("П", "p");
        lower_name = lower_name.replace("Р", "r");
        lower_name = lower_name.replace("С", "s");
        lower_name = lower_name.replace("Т", "t").replace("У", "u").replace("Ү", "u");
        lower_name = lower_name.replace("Ф", "f").replace("Х", "h");
        lower_name = lower_name.replace("Ц", "ts");
        lower_name = lower_name.replace("Ч", "ch").replace("Ш", "sh").replace("Щ", "sch").replace("Ы", "i").replace("Э", "e").replace("Ю", "yu").replace("Я", "ya")
                .replace("а", "a").replace("б", "b").replace("в", "v").replace("г", "g").replace("д", "d").replace("е", "e").replace("ё", "yo")
                .replace("ж", "j").replace("з", "z").replace("и", "i").replace("й", "i").replace("к", "k");
        lower_name = lower_name.replace("л", "l");
        lower_name = lower_name.replace("м", "m").replace("н", "n");
        lower_name = lower_name.replace("о", "o").replace("ө", "u");
        lower_name = lower_name.replace("п", "p");
        lower_name = lower_name.replace("р", "r");
        lower_name = lower_name.replace("с", "s");
        lower_name = lower_name.replace("т", "t").replace("у", "u").replace("ү", "u")
                .replace("ф", "f");
        lower_name = lower_name.replace("х", "h");
        lower_name = lower_name.replace("ц", "ts").replace("ч", "ch").replace("ш", "sh").replace("щ", "sch").replace("ы", "i").replace("э", "e").replace("ю", "yu").replace("я", "ya");
        return lower_name;
    }

    /**
     * Lowercases with the default locale, then replaces the listed Cyrillic capitals with Cyrillic
     * lowercase letters; non-Cyrillic text is changed only by toLowerCase.
     */
    public static String unicodeStrLower(String _str) {
        String lower_name = _str.toLowerCase()
                .replace("А", "а").replace("Б", "б").replace("В", "в").replace("Г", "г").replace("Д", "д").replace("Е", "е").replace("Ё", "ё")
                .replace("Ж", "ж").replace("З", "з").replace("И", "и").replace("Й", "й").replace("К", "л")
                .replace("Л", "л").replace("М", "м").replace("Н", "н");
        lower_name = lower_name.replace("О", "о");
        lower_name = lower_name.replace("Ө", "ө");
        lower_name = lower_name.replace("П", "п");
        lower_name = lower_name.replace("Р", "р");
        lower_name = lower_name.replace("С", "с");
        lower_name = lower_name.replace("Т", "т").replace("У", "у").replace("Ү", "ү");
        lower_name = lower_name.replace("Ф", "ф").replace("Х", "х");
        lower_name = lower_name.replace("Ц", "ц");
        lower_name = lower_name.replace("Ч", "ч").replace("Ч", "ч").replace("Ч", "ч").replace("Ш", "ш").replace("Щ", "щ").replace("Ъ", "ъ")
                .replace("Ь", "ь").replace("Ы", "ы").replace("Э", "э").replace("Ю", "ю").replace("Я", "я");
        return lower_name;
    }

    /**
     * Looks in external storage's "data" folder for names containing CONFIG_FILE_NAME and uses the
     * file only when exactly one name matches. With no folder, no match or several matches, path
     * stays empty, the FileReader throws FileNotFoundException, and the result stays "". Only the
     * first line is returned, and an empty file gives null.
     */
    public static String readFromFile(Context context) {
        String ret = "";

        String path = "";
        File dir = new File(Environment.getExternalStorageDirectory(), "data");
        if (dir.isDirectory()) {
            File[] listFile = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    Log.i("config file", filename);
                    return filename.contains(CONFIG_FILE_NAME);
                }
            });
            if (listFile != null && listFile.length == 1)
                path = listFile[0].getAbsolutePath();
        }

        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            ret = br.readLine();
        } catch (IOException e) {
        }

        return ret;
    }

    /**
     * Creates the data folder if needed and replaces the file's contents with sBody, because
     * FileWriter opens the file without append; readFromFile reads back only the first line. IO
     * errors are printed, not thrown.
     */
    public static void writeToFile(Context context, String sBody) {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "data");
            if (!root.exists()) {
                root.mkdirs();
            }
            File configFile = new File(root, CONFIG_FILE_NAME);
            try (FileWriter writer = new FileWriter(configFile)) {
                writer.append(sBody);
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same scheme as getRandomString, but draws from ALLOWED_CHARACTERS, which holds
     * digits and uppercase letters.
     */
    public static String getRandomStringIMEI(int sizeOfRandomString) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * length goes straight to Toast.makeText, so it takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void toast(Context context, String str, int length) {
        Toast.makeText(context, str, length).show();
    }
}
