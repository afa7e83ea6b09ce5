package es.prilevel.tv.model.sync;

/**
 * The server's answer to a new sync job request.
 */
public class SyncJobCreationResult {
    public SyncJob Job;
}
