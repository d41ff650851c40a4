/*
 * Stand-in for the Google Mobile Ads request (an ad service is not rebuilt here):
 * an empty request built by its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * This Builder has no setters, so build always gives an empty request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
