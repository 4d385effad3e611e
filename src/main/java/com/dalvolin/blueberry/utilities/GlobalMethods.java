package com.dalvolin.blueberry.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * App-wide helpers: toasts and alerts, the default SharedPreferences, request headers, day and
 * month names, and a key-to-String response store that outlives the process.
 */
public class GlobalMethods {

    private static final String RESPONSES_FILE = "responses.properties";

    /** The response store. It is kept in memory and copied to a file once init has run. */
    private static final Map<String, String> responses = new HashMap<>();
    private static File responsesFile;

    private static final String[] WEEK_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] MONTH_NAMES = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    /**
     * Called once by the Application. Loads the stored responses from the app's files dir; values
     * saved before this call win over the stored ones.
     */
    public static synchronized void init(Context context) {
        responsesFile = new File(context.getApplicationContext().getFilesDir(), RESPONSES_FILE);
        if (responsesFile.exists()) {
            Properties stored = new Properties();
            try (InputStream in = new FileInputStream(responsesFile)) {
                stored.load(in);
            } catch (IOException e) {
                Log.e("GlobalMethods", "reading " + responsesFile, e);
            }
            for (String key : stored.stringPropertyNames()) {
                if (!responses.containsKey(key)) {
                    responses.put(key, stored.getProperty(key));
                }
            }
        }
        writeResponses();
    }

    /** The last value saved for key, or null. */
    public static synchronized String getResponse(String key) {
        return responses.get(key);
    }

    public static synchronized void saveResponse(String key, String value) {
        responses.put(key, value);
        writeResponses();
    }

    private static void writeResponses() {
        if (responsesFile == null) {
            return;
        }
        Properties stored = new Properties();
        for (Map.Entry<String, String> entry : responses.entrySet()) {
            if (entry.getValue() != null) {
                stored.setProperty(entry.getKey(), entry.getValue());
            }
        }
        try (OutputStream out = new FileOutputStream(responsesFile)) {
            stored.store(out, null);
        } catch (IOException e) {
            Log.e("GlobalMethods", "writing " + responsesFile, e);
        }
    }

    /** Shows msg as a short Toast. A null message (or a context already gone) shows nothing. */
    public static void showToast(Context ctx, String msg) {
        if (ctx == null || msg == null) {
            return;
        }
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /** Shows msg in a dialog with an OK button. */
    public static void showAlert(Context ctx, String msg) {
        new AlertDialog.Builder(ctx)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /** Headers of the JSON API requests. */
    public static Map<String, String> getApiHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        return headers;
    }

    /** Headers of the Solr search requests. */
    public static Map<String, String> getSolrApiHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }

    /** A String from the default SharedPreferences, "" when missing. */
    public static String getFromSharedPreferences(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
    }

    public static void saveValueInSharedPreferences(Context ctx, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    /** A boolean from the default SharedPreferences, false when missing. */
    public static boolean getBooleanFromSharedPreferences(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, false);
    }

    public static void saveBooleanValueInSharedPreferences(Context ctx, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value).commit();
    }

    /** Day name for a Calendar.DAY_OF_WEEK value (1 = Sunday ... 7 = Saturday). */
    public static String getWeekName(int dayOfWeek) {
        return WEEK_NAMES[dayOfWeek - 1];
    }

    /** Month name for a 1-based month (1 = January ... 12 = December). */
    public static String getMonthName(int month) {
        return MONTH_NAMES[month - 1];
    }
}
