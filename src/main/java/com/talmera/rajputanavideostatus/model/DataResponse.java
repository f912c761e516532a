/*
 * Wraps the server's video list; getVideos returns null if nothing filled it.
 */
package com.talmera.rajputanavideostatus.model;

import java.util.List;

/**
 * The server's answer: {"videos":[...]}.
 */
public class DataResponse {
    private List<Video> videos;

    public List<Video> getVideos() {
        return videos;
    }
}
