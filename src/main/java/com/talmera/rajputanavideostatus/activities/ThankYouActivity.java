/*
 * Shows a full-screen thank-you layout with no title bar and closes itself after two seconds; it
 * sets up no views or listeners of its own.
 */
package com.talmera.rajputanavideostatus.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.talmera.rajputanavideostatus.R;
import com.talmera.rajputanavideostatus.common.BaseActivity;

public class ThankYouActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_thank_you);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initViews();
        updateViews();
        setListeners();
    }

    @Override
    protected void updateViews() {
        // updateViews is called once from onCreate, so finish() runs 2000 ms after the screen is
        // created with no user input.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void setListeners() {

    }
}
