/*
 * Holds one provider channel's id and a local list of the programs known to be in it, so programs
 * can be added or deleted without querying the provider again. LoadPublishedChannels fills the
 * list through addProgram. clearPrograms deletes each program through OreoChannelHelper, and
 * addNewProgram publishes an item through it, recording the new program only on success.
 */
package es.prilevel.tv.media.tv;

import android.content.Context;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

/**
 * One of this app's preview channels on the TV home screen and the programs published in it.
 */
public class OreoChannel {
    private final long channelId;
    private final String internalId;
    private final boolean browsable;
    private final List<OreoChannelProgram> programs = new ArrayList<>();

    public OreoChannel(long channelId, String internalId, boolean browsable) {
        this.channelId = channelId;
        this.internalId = internalId;
        this.browsable = browsable;
    }

    public String getInternalId() {
        return internalId;
    }

    void addProgram(OreoChannelProgram program) {
        programs.add(program);
    }

    /**
     * Deletes every program of the channel from the provider.
     */
    public void clearPrograms(Context context, ILogger logger) {
        for (OreoChannelProgram program : programs) {
            OreoChannelHelper.deleteProgram(context, logger, program.ProgramId);
        }
        // The list is emptied after the deletions so it matches the provider again.
        programs.clear();
    }

    public void addNewProgram(Context context, ILogger logger, BaseItemDto item, ApiClient apiClient, int weight) {
        long programId = OreoChannelHelper.publishProgram(context, logger, item, apiClient, channelId, weight);
        // A result of -1 is taken as no program published, so nothing is recorded.
        if (programId != -1) {
            // Stores the bare item id, the same form LoadPublishedChannels derives from the
            // provider id.
            programs.add(new OreoChannelProgram(programId, item.getId()));
        }
    }
}
