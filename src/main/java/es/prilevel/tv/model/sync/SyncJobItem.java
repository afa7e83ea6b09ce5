package es.prilevel.tv.model.sync;

import es.prilevel.tv.model.dto.BaseItemDto;

import java.util.List;

/**
 * One item of a sync job that is ready for this device to download.
 */
public class SyncJobItem {
    public int SyncJobItemId;
    public BaseItemDto Item;
    public String OriginalFileName;
    public List<ItemFileInfo> AdditionalFiles;
}
