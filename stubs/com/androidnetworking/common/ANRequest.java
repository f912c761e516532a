// Replacement for the Fast Android Networking library's request (not served here): runs the call on
// OkHttp's threads, parses JSON with Gson or writes a download to its file, and posts every callback
// to the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds each request as an OkHttp request, runs it on one shared client and posts every callback
 * to the main thread through one handler, with a JSON body parsed by Gson or a download written to
 * its file. An HTTP error status or any failure reaches onError as an ANError wrapping the
 * exception, unlike the library, whose ANError also carries the status code and response body.
 */
public class ANRequest {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Request request;
    private final File file;
    private DownloadProgressListener progressListener;

    private ANRequest(Request request, File file) {
        this.request = request;
        this.file = file;
    }

    public <T> void getAsObject(final Class<T> type, final ParsedRequestListener<T> listener) {
        enqueue(listener::onError, body -> {
            T result = new Gson().fromJson(body.charStream(), type);
            mainHandler.post(() -> listener.onResponse(result));
        });
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public void startDownload(final DownloadListener listener) {
        enqueue(error -> {
            file.delete();
            listener.onError(error);
        }, body -> {
            long total = body.contentLength();
            long done = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long downloaded = done;
                    if (progressListener != null) {
                        mainHandler.post(() -> progressListener.onProgress(downloaded, total));
                    }
                }
            }
            mainHandler.post(listener::onDownloadComplete);
        });
    }

    private interface BodyHandler {
        void handle(ResponseBody body) throws Exception;
    }

    private interface ErrorHandler {
        void onError(ANError error);
    }

    /** Runs the call; a failed call, an HTTP error or a failing body handler ends in onError. */
    private void enqueue(final ErrorHandler errorHandler, final BodyHandler bodyHandler) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + request.url());
                    }
                    bodyHandler.handle(body);
                } catch (Exception e) {
                    fail(e);
                }
            }

            private void fail(Exception e) {
                ANError error = new ANError(e);
                mainHandler.post(() -> errorHandler.onError(error));
            }
        });
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(new Request.Builder().url(url).post(form.build()).build(), null);
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final File file;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.file = new File(dirPath, fileName);
        }

        public ANRequest build() {
            return new ANRequest(new Request.Builder().url(url).build(), file);
        }
    }
}
