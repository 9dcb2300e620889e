// Stand-in for the Fast Android Networking library, which is not served here: only the members
// this app calls, sending each request for real with the OkHttp client handed to initialize.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final OkHttpClient client;
    private final Request request;
    private AnalyticsListener analyticsListener;

    private ANRequest(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public ANRequest setAnalyticsListener(AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
        return this;
    }

    public void getAsString(StringRequestListener listener) {
        enqueue(listener::onResponse, listener::onError);
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        enqueue(body -> {
            try {
                listener.onResponse(new JSONObject(body));
            } catch (JSONException e) {
                listener.onError(new ANError(200, body, "parseError", e));
            }
        }, listener::onError);
    }

    /** Sends the request on the calling thread; a successful answer's body is left unread. */
    public ANResponse<Response> executeForOkHttpResponse() {
        if (request == null) {
            return new ANResponse<>(null, invalidUrl());
        }
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return new ANResponse<>(response, null);
            }
            return new ANResponse<>(null, serverError(response.code(), response.body().string()));
        } catch (IOException e) {
            return new ANResponse<>(null, connectionError(e));
        }
    }

    private static ANError invalidUrl() {
        return connectionError(new IOException("Invalid URL"));
    }

    private static ANError connectionError(IOException e) {
        return new ANError(0, null, "connectionError", e);
    }

    private static ANError serverError(int code, String body) {
        return new ANError(code, body, "responseFromServerError", null);
    }

    // Sends the request in the background and calls back on the main thread
    private void enqueue(Consumer<String> onSuccess, Consumer<ANError> onError) {
        if (request == null) {
            MAIN.post(() -> onError.accept(invalidUrl()));
            return;
        }
        final long start = System.currentTimeMillis();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> onError.accept(connectionError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                final long sent = request.body() == null ? 0 : contentLength(request.body());
                final long received = body.length();
                final boolean success = response.isSuccessful();
                final int code = response.code();
                MAIN.post(() -> {
                    if (analyticsListener != null) {
                        // In this stub, isFromCache is always false, even when the OkHttp client
                        // given to initialize has a cache and the answer came from it. The library
                        // reports true for an answer served from its cache.
                        analyticsListener.onReceived(System.currentTimeMillis() - start, sent, received, false);
                    }
                    if (success) {
                        onSuccess.accept(body);
                    } else {
                        onError.accept(serverError(code, body));
                    }
                });
            }
        });
    }

    private static long contentLength(RequestBody body) {
        try {
            return body.contentLength();
        } catch (IOException e) {
            return -1;
        }
    }

    public static class Builder {
        private final OkHttpClient client;
        private final HttpUrl url;
        private final Request.Builder request = new Request.Builder();
        private final String method;
        private final FormBody.Builder form = new FormBody.Builder();
        private String body;
        private String contentType;

        public Builder(OkHttpClient client, String url, String method) {
            this.client = client;
            this.url = HttpUrl.parse(url);
            this.method = method;
        }

        public Builder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        public Builder addHeaders(String key, String value) {
            request.addHeader(key, value);
            return this;
        }

        public Builder addJSONObjectBody(JSONObject jsonObject) {
            body = jsonObject.toString();
            contentType = "application/json; charset=utf-8";
            return this;
        }

        public Builder addStringBody(String string) {
            body = string;
            if (contentType == null) {
                contentType = "text/plain; charset=utf-8";
            }
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * The priority is ignored in this stub: each request goes straight to OkHttp's own queue.
         * In the Fast Android Networking library, the priority orders requests in its executor, so
         * higher-priority requests run first.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        /** A request whose address is not a valid URL fails when it is sent, as an I/O failure would. */
        public ANRequest build() {
            if (url == null) {
                return new ANRequest(client, null);
            }
            request.url(url);
            if (method.equals("POST")) {
                request.post(body != null ? RequestBody.create(MediaType.parse(contentType), body) : form.build());
            }
            return new ANRequest(client, request.build());
        }
    }
}
