package io.garronex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens, adapters and DAOs.
 */
public class Helper {
    private static final String TAG = "@Helper";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new SecureRandom();

    /**
     * Media folders the screens write into. mkdir calls elsewhere create only the last folder, so
     * the parents are made here once the storage permissions are held.
     */
    private static final String[] APP_DIRECTORIES = {
            "RAPO" + File.separator + "Media" + File.separator + "Images" + File.separator + "Sent",
            "RAPO" + File.separator + "Media" + File.separator + "Audios" + File.separator + "Record"
    };

    /**
     * Creates the app's media folders under external storage and records in the session
     * ("isDirectoriesCreated") that they exist.
     */
    public static void initRapoApp(SharedPreferences session) {
        boolean created = true;
        try {
            File root = Environment.getExternalStorageDirectory();
            for (String dir : APP_DIRECTORIES) {
                File folder = new File(root, dir);
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    created = false;
                    Log.d(TAG, "Could not create " + folder.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            created = false;
        }
        if (session != null) {
            session.edit().putBoolean(SessionManager.IS_DIRECTORIES_CREATED, created).apply();
        }
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.isNetworkConnected(context);
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True when Play services are usable. Otherwise a resolvable problem is shown to the user in
     * Google's error dialog (request code 9000) and false is returned.
     */
    public static boolean isPlayServicesEnabled(Activity activity, Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        try {
            if (activity != null && apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, 9000).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static ProgressDialog showProgressDialog(Context context, String title, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Up to two upper-case initials for an avatar: the first letters of the first two words, or
     * the first two characters of a single word ("John Smith" gives "JS", "john" gives "JO").
     */
    public static String getFirstTwoChars(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        String initials;
        if (words.length > 1) {
            initials = words[0].substring(0, 1) + words[1].substring(0, 1);
        } else {
            initials = words[0].length() > 1 ? words[0].substring(0, 2) : words[0];
        }
        return initials.toUpperCase(Locale.getDefault());
    }

    /**
     * A random whole number from min to max, both included.
     */
    public static int getRandNum(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Formats epoch milliseconds as "dd-MM-yyyy HH:mm:ss" in the device time zone, the pattern the
     * list adapters parse back.
     */
    public static String getDateStr(long timeMillis) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * Whole days from one time to a later one.
     */
    public static long getNumberOfDays(long fromMillis, long toMillis) {
        return TimeUnit.MILLISECONDS.toDays(toMillis - fromMillis);
    }

    /**
     * Splits a 12-hour time such as "08:30 PM" into {"08", "30", "PM"}.
     */
    public static String[] getTimeParts(String time) {
        return time.trim().split("[:\\s]+");
    }

    /**
     * Position of value in values, or 0 (the first entry) when it is absent.
     */
    public static int indexOfNumber(int[] values, int value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Position of value in values, or 0 (the first entry) when it is absent.
     */
    public static int find(String[] values, String value) {
        if (values != null && value != null) {
            for (int i = 0; i < values.length; i++) {
                if (value.equals(values[i])) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * "?,?,?" for 3 SQL parameters.
     */
    public static String makePlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    public static boolean isNumeric(String value) {
        return value != null && value.trim().matches("[+-]?\\d+(\\.\\d+)?");
    }

    /**
     * True when the number, given without country code, has the national significant number
     * length of the user's country. nsn holds that length as "10", a list "9,10" or a range "7-10".
     */
    public static boolean isValidMobileNo(String mobileNo, String nsn) {
        if (mobileNo == null || nsn == null || !mobileNo.matches("\\d+")) {
            return false;
        }
        int length = mobileNo.length();
        Matcher range = Pattern.compile("^\\s*(\\d+)\\s*-\\s*(\\d+)\\s*$").matcher(nsn);
        if (range.find()) {
            return length >= Integer.parseInt(range.group(1)) && length <= Integer.parseInt(range.group(2));
        }
        Matcher numbers = Pattern.compile("\\d+").matcher(nsn);
        while (numbers.find()) {
            if (Integer.parseInt(numbers.group()) == length) {
                return true;
            }
        }
        return false;
    }

    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Cuts a coordinate to 7 decimal places (about 1 cm), without rounding up.
     */
    public static double roundDown7(double value) {
        return BigDecimal.valueOf(value).setScale(7, RoundingMode.DOWN).doubleValue();
    }

    /**
     * True when the list's content is taller than the list, so it can scroll by itself.
     */
    public static boolean isRecyclerScrollable(RecyclerView recyclerView) {
        return recyclerView != null && recyclerView.getAdapter() != null
                && recyclerView.computeVerticalScrollRange() > recyclerView.getHeight();
    }
}
