// Replacement for the Fast Android Networking library (not served here): hands each request on to
// OkHttp and delivers the callbacks on the main thread.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Unlike the library, this needs no AndroidNetworking.initialize(context) call before use.
 */
public class AndroidNetworking {

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
