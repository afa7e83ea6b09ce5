package es.prilevel.tv.model.sync;

import java.util.List;

/**
 * Tells the server which synced items this device still holds.
 */
public class SyncDataRequest {
    public String TargetId;
    public List<String> LocalItemIds;

    public SyncDataRequest(String targetId, List<String> localItemIds) {
        TargetId = targetId;
        LocalItemIds = localItemIds;
    }
}
