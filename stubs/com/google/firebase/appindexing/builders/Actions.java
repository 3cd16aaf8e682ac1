// Stand-in for Firebase App Indexing (not served as a jar).
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {
    public static Action newView(String title, String url) {
        return new Action("ViewAction", title, url);
    }
}
