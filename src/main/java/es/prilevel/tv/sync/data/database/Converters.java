/*
 * Room type converters that store Date as epoch milliseconds, SyncJobStatus as its integer value,
 * and BaseItemDto as a Gson JSON string.
 */
package es.prilevel.tv.sync.data.database;

import androidx.room.TypeConverter;

import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.serialization.IJsonSerializer;
import es.prilevel.tv.sync.data.SyncJobStatus;

import java.util.Date;

public class Converters {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Integer syncJobStatusToInteger(SyncJobStatus value) {
        // A null status is stored as None's value, so it reads back as whatever fromValue returns
        // for None rather than as null.
        return value == null ? SyncJobStatus.None.getValue() : value.getValue();
    }

    @TypeConverter
    public static SyncJobStatus fromInt(Integer value) {
        return SyncJobStatus.fromValue(value);
    }

    @TypeConverter
    public static String itemToJson(BaseItemDto item) {
        // A new serializer is created for each conversion in both directions.
        IJsonSerializer jsonSerializer = new GsonJsonSerializer();
        return jsonSerializer.SerializeToString(item);
    }

    @TypeConverter
    public static BaseItemDto itemFromJson(String str) {
        IJsonSerializer jsonSerializer = new GsonJsonSerializer();
        return jsonSerializer.DeserializeFromString(str, BaseItemDto.class);
    }
}
