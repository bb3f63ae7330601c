package com.elteno.base;

/**
 * The settings each game's activity gives to the shared code.
 */
public interface IMStoryConfig {
    String getGooglePlayPublicKey();

    String getMessengerPageId();

    String getBuglyAppId();

    String getProductCode();

    String getProductKey();

    String getLogTag();
}
