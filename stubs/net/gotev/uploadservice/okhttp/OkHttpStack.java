/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice.okhttp;

import net.gotev.uploadservice.network.HttpStack;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Uploads through the given OkHttp client, with its TLS settings.
 */
public class OkHttpStack implements HttpStack {
    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Call newCall(Request request) {
        return client.newCall(request);
    }
}
