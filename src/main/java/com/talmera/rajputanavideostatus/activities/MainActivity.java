/*
 * Serves as the home screen. It loads a banner ad, and a tap on the start image shows an
 * interstitial through AdUtils, then opens the video list once the ad closes. The back key is
 * redirected to a custom exit dialog. Its confirm button also goes through an interstitial, then
 * opens the thank-you screen and finishes this activity. initViews must run before setListeners,
 * because the click listener is attached to the field that initViews fills.
 */
package com.talmera.rajputanavideostatus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talmera.rajputanavideostatus.R;
import com.talmera.rajputanavideostatus.common.BaseActivity;
import com.talmera.rajputanavideostatus.utils.AdUtils;

public class MainActivity extends BaseActivity {

    private ImageView ivStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadAd();
        initViews();
        updateViews();
        setListeners();
    }

    /**
     * Requests a banner with a default AdRequest into the adView declared in activity_main.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
    }

    @Override
    protected void setListeners() {
        ivStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video list opens only from the ad's onAdClose callback, so navigation waits
                // on AdUtils invoking it.
                AdUtils.getInstance().showInterstitial(activity, new AdUtils.OnAdListener() {
                    @Override
                    public void onAdClose() {
                        startActivity(new Intent(activity, VideosActivity.class));
                    }
                });
            }
        });
    }

    @Override
    protected void initViews() {
        ivStarted = findViewById(R.id.ivStarted);
    }

    @Override
    protected void updateViews() {

    }

    /**
     * Does not call super, so back never closes this screen directly; leaving goes only through
     * the dialog's Yes path.
     */
    @Override
    public void onBackPressed() {
        showExitConfirmationDialog();
    }

    private void showExitConfirmationDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_exit, null);
        alertDialog.setView(view);

        Button btnYes = view.findViewById(R.id.btnYes);
        Button btnNo = view.findViewById(R.id.btnNo);
        // The dialog is created before the button listeners are set so both listeners can capture
        // it and dismiss it.
        AlertDialog dialog = alertDialog.create();

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first so the dialog is gone before the interstitial appears and before
                // finish() runs.
                dialog.dismiss();

                AdUtils.getInstance().showInterstitial(activity, new AdUtils.OnAdListener() {
                    @Override
                    public void onAdClose() {
                        startActivity(new Intent(activity, ThankYouActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        // Finishing after the start removes the home screen, so it is not left
                        // behind the thank-you screen.
                        finish();
                    }
                });
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
