/*
 * Implemented by GameActivity; BaseSdk.sendMessage calls it with the notification name and the
 * flattened bundle.
 */
package com.kx.androidsdk;

/**
 * The game's side of the Sdk: each notification (LoginNotification, IAPNotification,
 * INITSDKNotification, LogoutNotification) comes with its values as a key#value string.
 */
public interface SdkNotificationListener {
    void onSdkNotification(String name, String params);
}
