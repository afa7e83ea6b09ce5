/*
 * Pairs a preview program row id with the id of the item it shows.
 */
package es.prilevel.tv.media.tv;

public class OreoChannelProgram {
    public OreoChannelProgram(long programId, String itemId) {
        ProgramId = programId;
        ItemId = itemId;
    }
    public long ProgramId;
    public String ItemId;
}
