// Stand-in for the mobile ads SDK's banner AdView (not served here): no ad network, a loaded banner
// shows a plain "Ad" label.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The SDK throws unless the ad size and ad unit ID are set; this ignores both and only sets
     * the label.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
