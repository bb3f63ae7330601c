/*
 * Stand-in for the channel SDK's AppConfig, which is not served here: it reads the app's channel
 * settings from channel_config.properties, which the app ships in its resources.
 */
package com.mjtechxiaomi.utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
    private static final String CONFIG_FILE = "channel_config.properties";
    private static AppConfig instance;
    private final Properties properties = new Properties();

    private AppConfig() {
        try (InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CONFIG_FILE, e);
        }
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /** The value of key in the settings file, "" when it has none. */
    public String getConfigValue(String key) {
        return properties.getProperty(key, "");
    }
}
