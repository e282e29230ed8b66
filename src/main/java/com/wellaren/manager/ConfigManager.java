/*
 * Loads res/raw/settings.properties once, at construction, into a Config. The app reads its public
 * fields directly and may change them in place.
 */
package com.wellaren.manager;

import android.content.Context;

import com.studio.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's settings from res/raw/settings.properties.
 */
public final class ConfigManager {
    public final Config config = new Config();

    public ConfigManager(final Context context) {
        final Properties properties = new Properties();
        try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
            properties.load(in);
        } catch (final IOException ex) {
            // An unreadable file stops construction, and with it the start of the application.
            throw new IllegalStateException("The settings can't be read", ex);
        }
        config.PrimaryBgColor = properties.getProperty("PrimaryBgColor");
        config.ActionBarBgColor = properties.getProperty("ActionBarBgColor");
        config.ServerUrl = properties.getProperty("ServerUrl");
        // Absent keys leave the string fields null. A missing ModuleId passes null to parseLong,
        // which throws NumberFormatException.
        config.ModuleId = Long.parseLong(properties.getProperty("ModuleId"));
    }

    public static final class Config {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        public String ServerUrl;
        public long ModuleId;
    }
}
