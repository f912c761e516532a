/*
 * Lists videos fetched from a remote API in a RecyclerView with pull-to-refresh, and opens a
 * chosen video in WatchVideoActivity as a JSON extra. fetchVideos posts a fixed category to the
 * endpoint from ApiUtils. Its callbacks replace the shared videos list, notify the adapter and
 * toggle the error text. The inner adapter reads that same list, so every change to it is followed
 * by notifyDataSetChanged. Taps pass through a counter that decides whether an interstitial runs
 * before the watch screen opens.
 */
package com.talmera.rajputanavideostatus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.talmera.rajputanavideostatus.R;
import com.talmera.rajputanavideostatus.common.BaseActivity;
import com.talmera.rajputanavideostatus.model.DataResponse;
import com.talmera.rajputanavideostatus.model.Video;
import com.talmera.rajputanavideostatus.utils.AdUtils;
import com.talmera.rajputanavideostatus.utils.ApiUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VideosActivity extends BaseActivity {

    private TextView tvError;
    private SwipeRefreshLayout srl;
    /**
     * Owned by the activity and read directly by the adapter; only the fetch callbacks rewrite it,
     * and they clear it first each time.
     */
    private List<Video> videos = new ArrayList<>();
    private VideoAdapter videoAdapter;
    /**
     * Counts taps across all rows for the life of the activity; a refresh does not reset it.
     */
    private int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);

        loadAd();
        initViews();
        updateViews();
        setListeners();
        // Runs after initViews because fetchVideos uses srl, and its callbacks use videoAdapter
        // and tvError.
        fetchVideos();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
    }

    private void fetchVideos() {
        srl.setRefreshing(true);
        AndroidNetworking.post(ApiUtils.getVideos())
                .addBodyParameter("category", "rajputana")
                .build()
                .getAsObject(DataResponse.class, new ParsedRequestListener<DataResponse>() {
                    @Override
                    public void onResponse(DataResponse dataResponse) {
                        srl.setRefreshing(false);
                        // Clearing before addAll makes the list hold exactly the latest response,
                        // e.g. a refresh returning 12 items after 10 leaves 12, not 22.
                        videos.clear();
                        videos.addAll(dataResponse.getVideos());
                        Log.e("#DEBUG", "  Video Size:  " + videos.size());
                        videoAdapter.notifyDataSetChanged();

                        // An empty but successful response shows the same error text as a failure.
                        if (videos.size() == 0) {
                            tvError.setVisibility(View.VISIBLE);
                        } else {
                            tvError.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        srl.setRefreshing(false);
                        anError.printStackTrace();
                        // On failure the old items are dropped too, so stale rows never sit beside
                        // the error text.
                        videos.clear();
                        videoAdapter.notifyDataSetChanged();
                        tvError.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like back; every item still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setListeners() {
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchVideos();
            }
        });
    }

    @Override
    protected void initViews() {
        srl = findViewById(R.id.srl);
        tvError = findViewById(R.id.tvError);
        RecyclerView rvVideos = findViewById(R.id.rvVideos);
        videoAdapter = new VideoAdapter();
        rvVideos.setLayoutManager(new LinearLayoutManager(activity));
        rvVideos.setAdapter(videoAdapter);

        // The action bar may be absent, depending on the theme; the up arrow enabled here is
        // handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void updateViews() {

    }

    private class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

        @NonNull
        @Override
        public VideoHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return new VideoHolder(LayoutInflater.from(activity)
                    .inflate(R.layout.item_video, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VideoHolder videoHolder, int pos) {
            Video video = videos.get(pos);

            // A null entry leaves the recycled row showing whatever it was last bound to.
            if (video != null) {

                // Empty like counts show "0" and empty titles show an empty string, so a recycled
                // row never keeps the previous item's text.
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

                // With no image URL, a pending load is cancelled and the placeholder replaces the
                // previous item's picture.
                if (!TextUtils.isEmpty(video.getImageurl())) {
                    // Shows the grey placeholder while loading and the red colour if the load
                    // fails.
                    Picasso.get()
                            .load(video.getImageurl())
                            .placeholder(R.color.grey_300)
                            .error(R.color.red_700)
                            .into(videoHolder.ivImage);
                } else {
                    Picasso.get().cancelRequest(videoHolder.ivImage);
                    videoHolder.ivImage.setImageResource(R.color.grey_300);
                }
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        class VideoHolder extends RecyclerView.ViewHolder {

            ImageView ivImage;
            TextView tvTitle, tvLikeCount;

            VideoHolder(@NonNull View itemView) {
                super(itemView);

                ivImage = itemView.findViewById(R.id.ivImage);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvLikeCount = itemView.findViewById(R.id.tvLikeCount);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns NO_POSITION while the row is being removed or rebound after
                        // notifyDataSetChanged, and such taps are ignored.
                        int pos = getAdapterPosition();

                        if (pos != RecyclerView.NO_POSITION) {
                            // Ads run on taps 1, 5, 9 and so on. Tap 1 sees 0 and leaves it at 1.
                            // Taps 2 to 4 raise it to 4 with no ad. Tap 5 sees 4, resets it to 0,
                            // shows the ad and ends at 1.
                            if (clickCount == 0) {
                                openWatchVideo(pos, true);
                            } else if (clickCount == 4) {
                                clickCount = 0;
                                openWatchVideo(pos, true);
                            } else {
                                openWatchVideo(pos, false);
                            }
                            clickCount = clickCount + 1;
                        }
                    }
                });
            }
        }

        /**
         * Serialises the chosen Video with Gson into the "video" extra. This happens right away,
         * or from the interstitial's close callback when showAd is true.
         */
        private void openWatchVideo(final int pos, boolean showAd) {
            // The video is taken at tap time, so a refresh during the ad cannot shift or shrink
            // the list behind pos.
            final Video video = videos.get(pos);
            if (showAd) {
                AdUtils.getInstance().showInterstitial(activity, new AdUtils.OnAdListener() {
                    @Override
                    public void onAdClose() {
                        startActivity(new Intent(activity, WatchVideoActivity.class).putExtra("video", new Gson().toJson(video)));
                    }
                });
            } else {
                startActivity(new Intent(activity, WatchVideoActivity.class).putExtra("video", new Gson().toJson(video)));
            }
        }
    }
}
