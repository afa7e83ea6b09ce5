package es.prilevel.tv.model.sync;

/**
 * A file that comes with a sync job item, such as an external subtitle.
 */
public class ItemFileInfo {
    public ItemFileType Type;
    public String Name;
    public int Index;
}
