// Stand-in for the Fast Android Networking library, which is not served here: only the members
// this app calls, sending each request for real with the OkHttp client handed to initialize.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient client = new OkHttpClient();

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(client, url, "GET");
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder(client, url, "POST");
    }
}
