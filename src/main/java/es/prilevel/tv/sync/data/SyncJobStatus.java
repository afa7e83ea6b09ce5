package es.prilevel.tv.sync.data;

/**
 * The download state of a local item. The value is what the local_item table stores.
 */
public enum SyncJobStatus {
    None(0),
    Queued(1),
    Transferring(2),
    Completed(3),
    CompletedWithError(4),
    Failed(5);

    private final int value;

    SyncJobStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A null or unknown value reads as None, the status that a null status is stored as.
     */
    public static SyncJobStatus fromValue(Integer value) {
        if (value != null) {
            for (SyncJobStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
        }
        return None;
    }
}
