package es.prilevel.tv.model.sync;

/**
 * Asks the server for a sync job for this device.
 */
public class SyncJobRequest {
    public String TargetId;
    public String[] ItemIds;
    public String ParentId;
    public String UserId;
    public boolean UnwatchedOnly;
    public boolean SyncNewContent;
    public Integer ItemLimit;
    public boolean Downloaded;
}
