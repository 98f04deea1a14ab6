package com.melvotra.sdk;

public class MelvoTraInternals {

    public static final String APP_CAM_LOG = "MelvoTra";

    // Set by the app in Application.onCreate.
    public static String apiKey;
    /**
     * Each file name is appended to uploadUrl with nothing in between, so it must end with a path
     * separator.
     */
    public static String uploadUrl;

}
