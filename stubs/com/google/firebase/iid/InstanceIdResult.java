// Stand-in for Firebase instance id (not served as a jar).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
