/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice.data;

/**
 * The state of one upload.
 */
public class UploadInfo {
    private final String uploadId;
    private final long startTime;
    private final long uploadedBytes;
    private final long totalBytes;
    private final int numberOfRetries;

    public UploadInfo(String uploadId, long startTime, long uploadedBytes, long totalBytes, int numberOfRetries) {
        this.uploadId = uploadId;
        this.startTime = startTime;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
        this.numberOfRetries = numberOfRetries;
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
