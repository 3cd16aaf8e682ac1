// Stand-in for com.androidnetworking.common.Priority (Fast Android Networking, not served as a jar).
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
