// Stand-in for the Fast Android Networking library, which is not served here: only the members
// this app calls, sending each request for real with the OkHttp client handed to initialize.
package com.androidnetworking.interfaces;

public interface AnalyticsListener {
    void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache);
}
