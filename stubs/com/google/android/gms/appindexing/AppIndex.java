/*
 * Stand-in for Google Play Services' app indexing entry point, which no registry here serves:
 * start and end index nothing. Only the members that StatusActivity and AdjustAction call.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Api AppIndexApi = new Api();

    public static final Api API = AppIndexApi;

    public static final class Api {

        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
