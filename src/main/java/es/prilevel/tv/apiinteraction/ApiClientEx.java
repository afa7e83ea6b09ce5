/*
 * Adds nothing to ApiClient: its one constructor passes the server, context, logger, executor and
 * asset helper straight to the base class.
 */
package es.prilevel.tv.apiinteraction;

import android.content.Context;

import es.prilevel.tv.model.apiclient.ServerInfo;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.data.LocalAssetHelper;

import java.util.concurrent.Executor;

/**
 * The ApiClient that ConnectionManager creates for each server.
 */
public class ApiClientEx extends ApiClient {
    public ApiClientEx(ServerInfo serverInfo, Context context, ILogger logger, Executor executor, LocalAssetHelper localAssetHelper) {
        super(serverInfo, context, logger, executor, localAssetHelper);
    }
}
