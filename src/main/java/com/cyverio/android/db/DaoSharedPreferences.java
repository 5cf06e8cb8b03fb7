/*
 * Stores the first-run flag in a private SharedPreferences file. getInstance builds the holder
 * around the application returned by App.getInstance and rebuilds it when that object changes. The
 * getter and setter read and write the single boolean key.
 */
package com.cyverio.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyverio.android.app.App;

/**
 * Small settings kept in SharedPreferences, reached through the application instance.
 */
public class DaoSharedPreferences {

    private static final String PREFERENCES_NAME = "cyverio_preferences";

    private static final String KEY_IS_FIRST_LOGIN = "is_first_login";

    private static DaoSharedPreferences sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private DaoSharedPreferences(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Needs App.getInstance(), so it may only be used after App.init. A new application instance
     * gets a new holder.
     */
    public static synchronized DaoSharedPreferences getInstance() {
        App app = App.getInstance();
        // The comparison is by identity, so the holder is rebuilt only when App.getInstance
        // returns a different object.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DaoSharedPreferences(app);
        }
        return sInstance;
    }

    /**
     * True until setIsFirstLogin(false) is called, i.e. until the guide has been completed once.
     */
    public boolean getIsFirstLogin() {
        return mPreferences.getBoolean(KEY_IS_FIRST_LOGIN, true);
    }

    public void setIsFirstLogin(boolean isFirstLogin) {
        // apply writes to disk in the background but updates the in-memory value at once, so
        // getIsFirstLogin returns false right after this call.
        mPreferences.edit().putBoolean(KEY_IS_FIRST_LOGIN, isFirstLogin).apply();
    }

}
