package es.prilevel.tv.apiinteraction;

import es.prilevel.tv.model.serialization.IJsonSerializer;

/**
 * Turns a JSON response body into T for the inner response. Errors, including a body that does
 * not parse, go to the inner response's onError.
 */
public class SerializedResponse<T> extends Response<String> {
    private final Response<T> response;
    private final IJsonSerializer jsonSerializer;
    private final Class<T> type;

    public SerializedResponse(Response<T> response, IJsonSerializer jsonSerializer, Class<T> type) {
        super(response);
        this.response = response;
        this.jsonSerializer = jsonSerializer;
        this.type = type;
    }

    @Override
    public void onResponse(String response) {
        T result;
        try {
            result = jsonSerializer.DeserializeFromString(response, type);
        } catch (Exception e) {
            onError(e);
            return;
        }
        onSerializedResponse(result);
    }

    protected void onSerializedResponse(T result) {
        response.onResponse(result);
    }
}
