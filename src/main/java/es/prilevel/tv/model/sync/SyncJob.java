package es.prilevel.tv.model.sync;

/**
 * A sync job on the server.
 */
public class SyncJob {
    public long Id;
}
