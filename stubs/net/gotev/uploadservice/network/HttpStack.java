/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice.network;

import okhttp3.Call;
import okhttp3.Request;

/**
 * The HTTP client that uploads go through.
 */
public interface HttpStack {
    Call newCall(Request request);
}
