// Stand-in for Firebase App Indexing (not served as a jar).
package com.google.firebase.appindexing;

public final class Action {
    public final String type;
    public final String title;
    public final String url;

    public Action(String type, String title, String url) {
        this.type = type;
        this.title = title;
        this.url = url;
    }
}
