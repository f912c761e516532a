// Replacement for the BetterVideoPlayer library (not served here): the called members over the
// framework's VideoView and its MediaPlayer.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class BetterVideoPlayer extends VideoView {

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSource(Uri source) {
        setVideoURI(source);
    }

    /** Stops playback and rewinds to the start. */
    public void stop() {
        pause();
        seekTo(0);
    }

    /** Releases the player, ready for a new source. */
    public void reset() {
        stopPlayback();
    }
}
