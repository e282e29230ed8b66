/*
 * Saves each forum account's user name and password in the private "credentials" SharedPreferences
 * file, keyed by moduleId. Module 1, for example, uses "userName_1" and "password_1".
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumAccount;

/**
 * Saves the user name and password of each forum account. A null value removes it.
 */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(final Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(final ForumAccount account) {
        // Returns null when nothing was saved for this module.
        return preferences.getString("userName_" + account.moduleId, null);
    }

    public String getPassword(final ForumAccount account) {
        return preferences.getString("password_" + account.moduleId, null);
    }

    public void setUserName(final ForumAccount account, final String userName) {
        // apply updates memory at once and writes to disk in the background. putString with null
        // removes the key.
        preferences.edit().putString("userName_" + account.moduleId, userName).apply();
    }

    public void setPassword(final ForumAccount account, final String password) {
        preferences.edit().putString("password_" + account.moduleId, password).apply();
    }
}
