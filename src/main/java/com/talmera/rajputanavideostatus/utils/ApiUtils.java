/*
 * Builds endpoint URLs from a fixed base; getVideos adds the video list script path.
 */
package com.talmera.rajputanavideostatus.utils;

public class ApiUtils {
    private static String baseurl = "http://videoapi.example/video-status/";

    public static String getVideos() {
        return baseurl + "God/allvideo_status.php";
    }
}
