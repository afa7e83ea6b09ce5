/*
 * Wraps one Gson with default settings for IJsonSerializer; malformed text surfaces as Gson's
 * JsonSyntaxException, which SerializedResponse routes to onError.
 */
package es.prilevel.tv.apiinteraction.android;

import com.google.gson.Gson;

import es.prilevel.tv.model.serialization.IJsonSerializer;

/**
 * JSON keys are the Java field names (Name, DateModified, Id, ...).
 */
public class GsonJsonSerializer implements IJsonSerializer {
    private final Gson gson = new Gson();

    @Override
    public String SerializeToString(Object obj) {
        return gson.toJson(obj);
    }

    @Override
    public <T> T DeserializeFromString(String text, Class<T> type) {
        return gson.fromJson(text, type);
    }
}
