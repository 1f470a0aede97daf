/*
 * Reads and writes the app's settings in one private SharedPreferences file, reached through the
 * application context singleton. storeData picks the put method from the key and the value's type.
 * It serialises the peripheral and records objects to JSON with Gson, applies the edit, then
 * broadcasts ACTION_DATA_CHANGED carrying the key. restoreData switches on the key and returns a
 * boxed value with a per-key default. The default max heart rate is derived from the stored gender
 * and age.
 */
package com.talbetix.hr_monitor.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.app.AHRMApplicationContextSingleton;
import com.talbetix.hr_monitor.model.AHRMPeripheral;
import com.talbetix.hr_monitor.model.AHRMRecords;
import com.google.gson.Gson;

public class AHRMDataStorage {
    public static final String NAME_KEY = "NAME_KEY";
    public static final String PERIPHERAL_KEY = "PERIPHERAL_KEY";
    public static final String MAX_HR_KEY = "MAX_HR_KEY";
    public static final String ZONE1_KEY = "ZONE1_KEY";
    public static final String ZONE2_KEY = "ZONE2_KEY";
    public static final String ZONE3_KEY = "ZONE3_KEY";
    public static final String ZONE4_KEY = "ZONE4_KEY";
    public static final String GENDER_KEY = "GENDER_KEY";
    public static final String AGE_KEY = "AGE_KEY";
    public static final String WEIGHT_KEY = "WEIGHT_KEY";
    public static final String ZONE0_NAME_KEY = "ZONE0_NAME_KEY";
    public static final String ZONE1_NAME_KEY = "ZONE1_NAME_KEY";
    public static final String ZONE2_NAME_KEY = "ZONE2_NAME_KEY";
    public static final String ZONE3_NAME_KEY = "ZONE3_NAME_KEY";
    public static final String ZONE4_NAME_KEY = "ZONE4_NAME_KEY";
    public static final String RECORDS_KEY = "RECORDS_KEY";
    public static final String KEEP_SCREEN_ON_KEY = "KEEP_SCREEN_ON_KEY";

    /**
     * Defaults returned when a key has never been written; gender and age also feed defaultMaxHR.
     */
    public static final int DEF_GENDER = 0;
    public static final int DEF_AGE = 16;
    public static final int DEF_WEIGHT = 80;

    public static final int DEF_MIN_HR = 100;
    public static final int DEF_MAX_HR = 220;

    /**
     * Zone limits as whole percentages of max heart rate, which the zone model divides by 100
     * before applying.
     */
    public static final int DEF_VALUE_ZONE1 = 60;
    public static final int DEF_VALUE_ZONE2 = 70;
    public static final int DEF_VALUE_ZONE3 = 80;
    public static final int DEF_VALUE_ZONE4 = 90;

    public static final String DEF_NAME = "User";

    public static final boolean DEF_KEEP_SCREEN_ON = true;

    /**
     * Intent action sent after each storeData call; the changed key travels as an extra whose name
     * is this same action string.
     */
    public static final String ACTION_DATA_CHANGED = "com.talbetix.hr_monitor.ACTION_DATA_CHANGED";

    /**
     * Every key shares this one preferences file, opened in MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "BMiPreference";
    
    /**
     * Returns false only when no application context is available. Integers are written only under
     * the max-HR, zone, gender, age and weight keys. Any key and type pair that matches no branch
     * writes nothing, yet the edit is still applied, the broadcast still goes out and true is
     * returned.
     */
    public static boolean storeData(Object object, String key){
        Gson gson;

        Context context = AHRMApplicationContextSingleton.getInstance().getApplicationContext();
        if(context == null) return false;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (key.equals(PERIPHERAL_KEY) && object instanceof AHRMPeripheral) {
            gson = new Gson();
            editor.putString(key, gson.toJson(object));
        }
        else if (key.equals(RECORDS_KEY) && object instanceof AHRMRecords) {
            gson = new Gson();
            editor.putString(key, gson.toJson(object));
        }
        else if (object instanceof Integer && (key.equals(MAX_HR_KEY) || key.equals(ZONE1_KEY) ||
                key.equals(ZONE2_KEY) || key.equals(ZONE3_KEY) || key.equals(ZONE4_KEY) ||
                key.equals(GENDER_KEY) || key.equals(AGE_KEY) || key.equals(WEIGHT_KEY))) {
            editor.putInt(key,(Integer) object);
        }
        else if (object instanceof String) {
            editor.putString(key,(String) object);
        }
        else if (object instanceof Boolean) {
            editor.putBoolean(key,(Boolean) object);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // receivers of the broadcast that follows already read the new value.
        editor.apply();

        sendBroadcast(key);

        return true;
    }

    /**
     * With no application context this returns Integer 0 whatever the key. Peripheral and records
     * are parsed from stored JSON, with an empty-string default when unset; keys not listed fall
     * through to getInt with default 0.
     */
    public static Object restoreData(String key){
        Gson gson;

        Context context = AHRMApplicationContextSingleton.getInstance().getApplicationContext();
        if(context == null) return 0;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        switch (key){
            case PERIPHERAL_KEY:
                gson = new Gson();
                String json = preferences.getString(key, "");
                return gson.fromJson(json, AHRMPeripheral.class);
            case  RECORDS_KEY:
                gson = new Gson();
                String jsonR = preferences.getString(key, "");
                return gson.fromJson(jsonR, AHRMRecords.class);
            case MAX_HR_KEY:
                // The default is computed at call time, so an unset max heart rate follows the
                // currently stored gender and age.
                return preferences.getInt(key, defaultMaxHR());
            case ZONE1_KEY:
                return preferences.getInt(key, DEF_VALUE_ZONE1);
            case ZONE2_KEY:
                return preferences.getInt(key, DEF_VALUE_ZONE2);
            case ZONE3_KEY:
                return preferences.getInt(key, DEF_VALUE_ZONE3);
            case ZONE4_KEY:
                return preferences.getInt(key, DEF_VALUE_ZONE4);
            case NAME_KEY:
                return preferences.getString(key, DEF_NAME);
            case KEEP_SCREEN_ON_KEY:
                return preferences.getBoolean(key, DEF_KEEP_SCREEN_ON);
            case GENDER_KEY:
                return preferences.getInt(key, DEF_GENDER);
            case AGE_KEY:
                return preferences.getInt(key, DEF_AGE);
            case WEIGHT_KEY:
                return preferences.getInt(key, DEF_WEIGHT);
            case ZONE0_NAME_KEY:
                // Zone names default to localized string resources resolved through the current
                // context.
                return preferences.getString(key, DEF_NAME_ZONE0(context));
            case ZONE1_NAME_KEY:
                return preferences.getString(key, DEF_NAME_ZONE1(context));
            case ZONE2_NAME_KEY:
                return preferences.getString(key, DEF_NAME_ZONE2(context));
            case ZONE3_NAME_KEY:
                return preferences.getString(key, DEF_NAME_ZONE3(context));
            case ZONE4_NAME_KEY:
                return preferences.getString(key, DEF_NAME_ZONE4(context));
            default:
                return preferences.getInt(key,0);
        }
    }

    /**
     * Does nothing when no application context is available.
     */
    private static void sendBroadcast(String key){
        Context context = AHRMApplicationContextSingleton.getInstance().getApplicationContext();
        if(context == null) return;

        Intent intent = new Intent(ACTION_DATA_CHANGED);
        intent.putExtra(ACTION_DATA_CHANGED, key);
        context.sendBroadcast(intent);
    }

    /**
     * Reads gender and age straight from preferences rather than through restoreData. Gender 0
     * gives 220 minus age and any other value gives 228 minus age, so age 16 yields 204 or 212.
     */
    public static int defaultMaxHR(){
        SharedPreferences preferences =
                AHRMApplicationContextSingleton.getInstance()
                        .getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int gender = preferences.getInt(GENDER_KEY, DEF_GENDER);
        int age = preferences.getInt(AGE_KEY, DEF_AGE);

        if(gender == 0){
            return DEF_MAX_HR - age;
        }
        else{
            return DEF_MAX_HR + 8 - age;
        }
    }

    @NonNull
    public static String DEF_NAME_ZONE0(@NonNull Context context) {
        return context.getString(R.string.zone_0);
    }

    @NonNull
    public static String DEF_NAME_ZONE1(@NonNull Context context) {
        return context.getString(R.string.zone_1);
    }

    @NonNull
    public static String DEF_NAME_ZONE2(@NonNull Context context) {
        return context.getString(R.string.zone_2);
    }

    @NonNull
    public static String DEF_NAME_ZONE3(@NonNull Context context) {
        return context.getString(R.string.zone_3);
    }

    @NonNull
    public static String DEF_NAME_ZONE4(@NonNull Context context) {
        return context.getString(R.string.zone_4);
    }
}
