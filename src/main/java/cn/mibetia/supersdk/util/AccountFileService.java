/*
 * Writes the account to one private preferences file. Both save methods overwrite the same
 * username key and use commit, so the write is on disk when they return.
 */
package cn.mibetia.supersdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the registered account on the device, in the private preferences file "supersdk_account".
 */
public class AccountFileService {

    public static final String FILE = "supersdk_account";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";

    private final SharedPreferences prefs;

    public AccountFileService(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Saves a server-converted name; the typed password does not belong to it and is dropped. */
    public void saveUsername(Context context, String username) {
        // Removing the password in the same edit keeps the file from pairing the new name with a
        // stale password.
        prefs.edit().putString(KEY_USERNAME, username).remove(KEY_PASSWORD).commit();
    }

    public void saveAccount(Context context, String username, String password) {
        prefs.edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).commit();
    }
}
