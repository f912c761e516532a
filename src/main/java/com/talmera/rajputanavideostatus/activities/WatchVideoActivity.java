/*
 * Plays one video decoded from the launching intent's "video" JSON extra, lists related videos
 * fetched from the server, and lets the user download or share the playing clip. onCreate wires
 * everything in a fixed order: views are found before they are filled, listeners are set, and only
 * then is the related list requested, since its callbacks touch the adapter. Each share or
 * download button records the pending action in fields, checks storage permission, and then goes
 * through checkAlreadyDownloaded, which either reuses the file in the public Movies folder or
 * downloads it first. Tapping a related item swaps the current video in place and replays it,
 * sometimes after an interstitial ad.
 */
package com.talmera.rajputanavideostatus.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.talmera.rajputanavideostatus.R;
import com.talmera.rajputanavideostatus.common.BaseActivity;
import com.talmera.rajputanavideostatus.model.DataResponse;
import com.talmera.rajputanavideostatus.model.Video;
import com.talmera.rajputanavideostatus.utils.AdUtils;
import com.talmera.rajputanavideostatus.utils.ApiUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WatchVideoActivity extends BaseActivity {

    /**
     * Request code passed with the storage permission prompt; onRequestPermissionsResult acts only
     * on results carrying this code.
     */
    private static final int PERMISSIONS_REQUEST = 13;

    private Toolbar toolbar;
    private BetterVideoPlayer betterPlayer;
    private TextView tvName;
    private TextView tvLikeCount;
    private RecyclerView rvRelatedVideos;

    private ImageView ivBtnShare;
    private ImageView ivBtnDownload;
    private ImageView ivBtnFacebook;
    private ImageView ivBtnInsta;
    private ImageView ivBtnWhatsapp;

    private ProgressDialog progressDialog;
    private Video video;

    /**
     * Shared between the network callback, which fills it, and the adapter, which reads it by
     * position.
     */
    private List<Video> relatedVideos = new ArrayList<>();
    private RelatedVideosAdapter videosAdapter;
    /**
     * Remembers the pending action across the permission dialog, because
     * onRequestPermissionsResult has no other way to know whether the user tapped share or
     * download.
     */
    private boolean isShare = false;
    /**
     * Empty means a plain share with no target app; shareVideo reads it later to pick the package.
     */
    private String shareWith = "";
    /**
     * Set by any of the five share or download buttons and never cleared, so after one such tap
     * every back press shows an interstitial first.
     */
    private boolean isShowAd = false;
    /**
     * Counts related-item taps to decide when an interstitial is shown.
     */
    private int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before setContentView, otherwise
        // it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_watch_video);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String videoString = getIntent().getStringExtra("video");
        // Gson returns null for a missing extra; updateViews then leaves every view untouched.
        video = new Gson().fromJson(videoString, Video.class);

        loadAd();
        // initViews must run before updateViews and setListeners, which dereference the view
        // fields it assigns.
        initViews();
        updateViews();
        setListeners();
        // Runs last because its callbacks call notifyDataSetChanged on the adapter created in
        // initViews.
        fetchRelatedVideos();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routing the toolbar up arrow through onBackPressed makes it show the same exit
        // interstitial as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback in the background; nothing resumes it automatically when the activity
        // returns.
        if (betterPlayer != null) {
            betterPlayer.pause();
        }
    }

    private void fetchRelatedVideos() {
        // Always asks for the same category, so the related list does not depend on which video is
        // playing.
        AndroidNetworking.post(ApiUtils.getVideos())
                .addBodyParameter("category", "rajputana")
                .build()
                .getAsObject(DataResponse.class, new ParsedRequestListener<DataResponse>() {
                    @Override
                    public void onResponse(DataResponse response) {
                        relatedVideos.clear();
                        relatedVideos.addAll(response.getVideos());
                        Log.e("#DEBUG", "  Video Size:  " + relatedVideos.size());
                        videosAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        relatedVideos.clear();
                        videosAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected void updateViews() {
        // Also called from openWatchVideo, so it must handle replacing an already playing video,
        // not just the first one.
        if (video != null) {

            if (!TextUtils.isEmpty(video.getVideoname())) {
                tvName.setText(video.getVideoname());
            }

            if (!TextUtils.isEmpty(video.getVideourl())) {
                // Stopping and resetting before setSource clears the previous clip so the player
                // accepts the new URI; a video with an empty URL keeps the old clip playing.
                betterPlayer.stop();
                betterPlayer.reset();
                betterPlayer.setSource(Uri.parse(video.getVideourl()));
                betterPlayer.start();
            }

            if (!TextUtils.isEmpty(video.getTotal_like())) {
                tvLikeCount.setText(video.getTotal_like());
            } else {
                // An empty like count is shown as "0" rather than leaving the previous video's
                // count on screen.
                tvLikeCount.setText("0");
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("");
            }
        }
    }

    @Override
    protected void setListeners() {
        // All five buttons follow one pattern: set the three action fields, then proceed only if
        // permission is already held, else the permission callback continues the same action.
        ivBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowAd = true;
                isShare = true;
                // Cleared so a plain share does not reuse a target app left over from an earlier
                // social button tap.
                shareWith = "";
                if (checkStoragePermission()) {
                    checkAlreadyDownloaded(isShare);
                }
            }
        });

        ivBtnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowAd = true;
                isShare = false;
                shareWith = "";
                if (checkStoragePermission()) {
                    checkAlreadyDownloaded(isShare);
                }
            }
        });

        ivBtnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowAd = true;
                isShare = true;
                shareWith = "facebook";
                if (checkStoragePermission()) {
                    checkAlreadyDownloaded(isShare);
                }
            }
        });

        ivBtnInsta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowAd = true;
                isShare = true;
                shareWith = "insta";
                if (checkStoragePermission()) {
                    checkAlreadyDownloaded(isShare);
                }
            }
        });

        ivBtnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowAd = true;
                isShare = true;
                shareWith = "whatsapp";
                if (checkStoragePermission()) {
                    checkAlreadyDownloaded(isShare);
                }
            }
        });
    }

    /**
     * Returns false while the prompt is pending; the caller stops and the action is resumed in
     * onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST
            );
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reads the field, not a parameter, since the click that started this flow has
                    // already returned.
                    if (isShare) {
                        checkAlreadyDownloaded(true);
                    } else {
                        checkAlreadyDownloaded(false);
                    }
                } else {
                    // A denial is told and not asked again at once; the next tap asks again.
                    Toast.makeText(activity, "Storage permission denied", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    private File getVideoFile() {
        // The file name is the video name plus ".mp4", so two videos with the same name map to the
        // same file.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File file = new File(dir, video.getVideoname() + ".mp4");
        try {
            // Canonical paths resolve any ".." or separators in the name; a name such as "../x"
            // resolves to the parent of Movies, fails the prefix check, and yields null so nothing
            // is written or shared outside the Movies folder.
            if (file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null is also returned when canonical resolution throws; every caller then returns
        // silently without a message.
        return null;
    }

    private void checkAlreadyDownloaded(boolean isShare) {
        File filePath = getVideoFile();
        if (filePath == null) {
            return;
        }

        // Presence of a file with that name is the only test for a finished download.
        if (filePath.exists()) {
            if (isShare) {
                shareVideo();
            } else {
                Toast.makeText(WatchVideoActivity.this, "Already downloaded", Toast.LENGTH_SHORT).show();
            }
        } else {
            downloadVideo(isShare);
        }
    }

    /**
     * Looks up the target file again itself, since it is not handed one by checkAlreadyDownloaded.
     */
    private void downloadVideo(final boolean isShare) {
        File videoFile = getVideoFile();
        if (videoFile == null) {
            return;
        }
        // The dialog is not cancelable, so the user waits until the completion or error callback
        // dismisses it.
        progressDialog.show();
        AndroidNetworking.download(video.getVideourl(), videoFile.getParent(), videoFile.getName())
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        progressDialog.setMax(100);
                        if (progressDialog != null) {
                            // The product is computed in long before the int cast, for example 512
                            // of 2048 bytes gives 51200 / 2048 = 25 percent.
                            progressDialog.setProgress((int) (bytesDownloaded * 100 / totalBytes));
                        }
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        progressDialog.dismiss();
                        // The final isShare parameter is captured here, so a later button tap that
                        // changes the field does not alter what this download does on completion.
                        if (isShare) {
                            shareVideo();
                        } else {
                            Toast.makeText(activity, "Download completed!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        progressDialog.dismiss();
                        anError.printStackTrace();
                        Toast.makeText(activity, "Download failed!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void shareVideo() {
        File file = getVideoFile();
        if (file == null) {
            return;
        }

        try {
            // The authority must match a FileProvider declared for this package; otherwise
            // getUriForFile throws and the catch below drops the share.
            Uri uri = FileProvider.getUriForFile(activity, getPackageName() + ".provider", file);

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sharingIntent.setType("video/mp4");
            // Each shareWith value set by the buttons selects one app package; an empty value
            // leaves the intent open to any app that accepts video/mp4.
            if (!TextUtils.isEmpty(shareWith)) {
                if (shareWith.contains("facebook")) {
                    sharingIntent.setPackage("com.facebook.katana");
                } else if (shareWith.contains("insta")) {
                    sharingIntent.setPackage("com.instagram.android");
                } else if (shareWith.contains("whatsapp")) {
                    sharingIntent.setPackage("com.whatsapp");
                }
            }
            // The text extra carries a store link to this app alongside the video stream.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(sharingIntent, "Share Video"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Built once and reused by every download; the horizontal style is what lets onProgress
        // show a percentage.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Downloading...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        betterPlayer = findViewById(R.id.betterPlayer);
        tvName = findViewById(R.id.tvName);
        tvLikeCount = findViewById(R.id.tvLikeCount);
        rvRelatedVideos = findViewById(R.id.rvRelatedVideos);

        ivBtnShare = findViewById(R.id.ivBtnShare);
        ivBtnDownload = findViewById(R.id.ivBtnDownload);
        ivBtnFacebook = findViewById(R.id.ivBtnFacebook);
        ivBtnInsta = findViewById(R.id.ivBtnInsta);
        ivBtnWhatsapp = findViewById(R.id.ivBtnWhatsapp);

        videosAdapter = new RelatedVideosAdapter();
        // A vertical list; the adapter starts empty until fetchRelatedVideos fills relatedVideos.
        rvRelatedVideos.setLayoutManager(new LinearLayoutManager(activity));
        rvRelatedVideos.setAdapter(videosAdapter);
    }

    /**
     * Inner class so it can read relatedVideos, clickCount and the activity context directly.
     */
    private class RelatedVideosAdapter extends RecyclerView.Adapter<RelatedVideosAdapter.VideoHolder> {

        @NonNull
        @Override
        public VideoHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return new VideoHolder(LayoutInflater.from(activity).inflate(R.layout.item_related_video, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VideoHolder videoHolder, int position) {
            // The local variable shadows the activity's current-video field, so binding never
            // changes what is playing.
            final Video video = relatedVideos.get(position);
            if (video != null) {

                if (!TextUtils.isEmpty(video.getTotal_like())) {
                    videoHolder.tvLikeCount.setText(video.getTotal_like());
                } else {
                    videoHolder.tvLikeCount.setText("0");
                }

                if (!TextUtils.isEmpty(video.getVideoname())) {
                    videoHolder.tvTitle.setText(video.getVideoname());
                } else {
                    videoHolder.tvTitle.setText("");
                }

                if (!TextUtils.isEmpty(video.getImageurl())) {
                    Picasso.get().load(video.getImageurl()).placeholder(R.color.grey_300).error(R.color.red_700)
                            .into(videoHolder.ivImage);
                } else {
                    // Cancelling first stops an earlier Picasso load for a recycled row from
                    // landing after the placeholder is set.
                    Picasso.get().cancelRequest(videoHolder.ivImage);
                    videoHolder.ivImage.setImageResource(R.color.grey_300);
                }
            }
        }

        @Override
        public int getItemCount() {
            return relatedVideos.size();
        }

        /**
         * Non-static so its click handler can reach clickCount and openWatchVideo on the enclosing
         * activity.
         */
        class VideoHolder extends RecyclerView.ViewHolder {

            ImageView ivImage;
            TextView tvTitle;
            TextView tvLikeCount;

            VideoHolder(@NonNull View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivImage);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvLikeCount = itemView.findViewById(R.id.tvLikeCount);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // NO_POSITION means the holder has no adapter position, for example during
                        // a layout change, so the click is ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            // An interstitial is shown on the first click and on every fourth after that
                            if (clickCount == 0) {
                                openWatchVideo(position, true);
                            } else if (clickCount == 4) {
                                // Tracing taps: the first tap sees 0 and shows an ad, leaving 1;
                                // taps two to four leave 2, 3 and 4 with no ad; tap five sees 4,
                                // resets to 0 and then increments to 1, restarting the same cycle.
                                clickCount = 0;
                                openWatchVideo(position, true);
                            } else {
                                openWatchVideo(position, false);
                            }
                            clickCount++;
                        }
                    }
                });
            }
        }

    }

    /**
     * With an ad, the swap to the tapped video is deferred until the ad closes, so playback of the
     * old clip continues underneath; without one it happens immediately.
     */
    private void openWatchVideo(final int position, boolean showAd) {
        if (showAd) {
            AdUtils.getInstance().showInterstitial(activity, new AdUtils.OnAdListener() {
                @Override
                public void onAdClose() {
                    video = relatedVideos.get(position);
                    updateViews();
                }
            });
        } else {
            video = relatedVideos.get(position);
            updateViews();
        }
    }

    @Override
    public void onBackPressed() {
        // Exit is delayed until the interstitial closes, and finish is called from that callback
        // rather than super.onBackPressed.
        if (isShowAd) {
            AdUtils.getInstance().showInterstitial(activity, new AdUtils.OnAdListener() {
                @Override
                public void onAdClose() {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

}
