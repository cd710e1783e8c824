package org.cocos2dx.cpp;

/**
 * Keeps the award code and channel of an opened push notification until the game reads them.
 */
public class MyDeepLink {
    private static String code = "";
    private static String channel = "";

    public static void setCodeChannelData(String code, String channel) {
        MyDeepLink.code = code;
        MyDeepLink.channel = channel;
    }

    public static String getCode() {
        return code;
    }

    public static String getChannel() {
        return channel;
    }
}
