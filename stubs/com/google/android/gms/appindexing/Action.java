/*
 * Stand-in for Google Play Services' app indexing Action, which no registry here serves: newAction
 * gives an empty action. Only the members that AdjustAction calls.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public static final String TYPE_VIEW = "ViewAction";

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
