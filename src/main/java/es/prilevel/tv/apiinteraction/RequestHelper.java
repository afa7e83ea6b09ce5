/*
 * Turns an HttpRequest into an OkHttp call on the application's shared client and reports the body
 * text, or an error, to a Response. getString builds the headers, body and method, then enqueues
 * the call. Its callback maps I/O failures, unreadable bodies and non-2xx statuses to onError.
 * cancelRequestsWithTag finds calls by the tag getString attached, and cancelled calls report
 * nothing.
 */
package es.prilevel.tv.apiinteraction;

import android.content.Context;

import es.prilevel.tv.MainApp;
import es.prilevel.tv.apiinteraction.http.HttpRequest;
import es.prilevel.tv.model.logging.ILogger;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Sends HttpRequests with the app's OkHttp client. Calls run on OkHttp's own threads, and the
 * response is called back on them, never on the main thread.
 */
public class RequestHelper {

    private static OkHttpClient getClient(Context context) {
        // The cast requires the application object to be MainApp; any other application class
        // throws ClassCastException here.
        return ((MainApp) context.getApplicationContext()).getOkHttpClient();
    }

    public static void getString(Context context, HttpRequest request, ILogger logger, Response<String> response) {
        // A null tag never matches in cancelRequestsWithTag, so these calls can't be cancelled by
        // tag.
        getString(context, request, logger, null, response);
    }

    /**
     * A status outside 200-299 is an error. A call cancelled through its tag calls back nothing.
     */
    public static void getString(Context context, final HttpRequest request, final ILogger logger, String tag, final Response<String> response) {
        Request.Builder builder = new Request.Builder().url(request.getUrl()).tag(tag);

        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        RequestBody body = null;
        if (request.getRequestContent() != null) {
            // A missing or unparseable content type leaves the body untyped.
            MediaType contentType = request.getRequestContentType() == null ? null : MediaType.parse(request.getRequestContentType());
            body = RequestBody.create(request.getRequestContent(), contentType);
        } else if ("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod())) {
            // OkHttp sends these methods only with a body.
            body = RequestBody.create(new byte[0], null);
        }
        // The method is upper-cased, so "post" is sent as "POST".
        builder.method(request.getMethod().toUpperCase(), body);

        getClient(context).newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call fails with an IOException; returning here keeps cancellation
                // silent, with no log and no onError.
                if (call.isCanceled()) {
                    return;
                }
                logger.ErrorException("RequestHelper: %s %s failed", e, request.getMethod(), request.getUrl());
                response.onError(e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response httpResponse) {
                String text;
                try (ResponseBody responseBody = httpResponse.body()) {
                    text = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    // A body that can't be read takes the same failure path, so it is logged and
                    // reported unless the call was cancelled.
                    onFailure(call, e);
                    return;
                }

                // The body is read and closed before the status check; an error reports only the
                // code and message, not the body text.
                if (!httpResponse.isSuccessful()) {
                    logger.Error("RequestHelper: %s %s returned %d", request.getMethod(), request.getUrl(), httpResponse.code());
                    response.onError(new IOException("HTTP " + httpResponse.code() + " " + httpResponse.message()));
                    return;
                }

                response.onResponse(text);
            }
        });
    }

    /**
     * Cancels every queued or running call made with this tag.
     */
    public static void cancelRequestsWithTag(Context context, ILogger logger, String tag) {
        OkHttpClient client = getClient(context);

        // Both lists are scanned because a call may still be waiting or already in flight; tag
        // must be non-null, since tag.equals is called on it.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
