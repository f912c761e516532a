package com.talmera.rajputanavideostatus.model;

/**
 * One video as the server sends it; Gson fills the fields by name.
 */
public class Video {
    private String videoname;
    private String videourl;
    private String imageurl;
    /**
     * The name must stay total_like to match the server's key; a missing key leaves it null.
     */
    private String total_like;

    public String getVideoname() {
        return videoname;
    }

    public String getVideourl() {
        return videourl;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getTotal_like() {
        return total_like;
    }
}
