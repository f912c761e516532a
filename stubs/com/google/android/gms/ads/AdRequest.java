// Stand-in for the mobile ads SDK's AdRequest (not served here): a plain request with no targeting.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
