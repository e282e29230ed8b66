/*
 * Builds the app-wide services once at startup and exposes them as public fields, which screens
 * reach by casting the application.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.manager.AccountStore;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.CredentialStore;

/**
 * The application: holds the settings, the forum accounts and the saved credentials.
 */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public AccountStore accountStore;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco has to be initialized before any drawee view is inflated.
        Fresco.initialize(this);
        configManager = new ConfigManager(this);
        // configManager must exist first, since every server call reads ServerUrl from it.
        accountStore = new AccountStore(configManager);
        credentialStore = new CredentialStore(this);
    }
}
