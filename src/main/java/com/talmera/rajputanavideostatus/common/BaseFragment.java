/*
 * Abstract fragment base with the shared app object and required view hooks; back presses are
 * passed on to the hosting activity.
 */
package com.talmera.rajputanavideostatus.common;

import android.support.v4.app.Fragment;
import android.view.View;

import com.talmera.rajputanavideostatus.MyApp;

public abstract class BaseFragment extends Fragment {

    protected MyApp myApp = MyApp.getInstance();

    protected abstract void initViews(View view);

    protected abstract void updateViews();

    protected abstract void setListeners();

    protected void onBackPressed() {
        // getActivity() is null while the fragment is detached, so the back press is then dropped.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
