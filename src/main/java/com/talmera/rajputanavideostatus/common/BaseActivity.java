/*
 * Abstract activity base that hands subclasses the shared app object and a self-reference and
 * requires view setup, refresh and listener hooks.
 */
package com.talmera.rajputanavideostatus.common;

import android.support.v7.app.AppCompatActivity;

import com.talmera.rajputanavideostatus.MyApp;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set when the activity object is constructed, before onCreate runs.
     */
    protected MyApp myApp = MyApp.getInstance();
    protected AppCompatActivity activity = this;

    protected abstract void initViews();

    protected abstract void updateViews();

    protected abstract void setListeners();
}
