package es.prilevel.tv.apiinteraction;

/**
 * Callback for an asynchronous result. A response made with an outer response hands its errors
 * on to it.
 */
public class Response<T> {
    private Response<?> innerResponse;

    public Response() {
    }

    public Response(Response<?> innerResponse) {
        this.innerResponse = innerResponse;
    }

    public void onResponse(T response) {
    }

    public void onError(Exception exception) {
        if (innerResponse != null) {
            innerResponse.onError(exception);
        }
    }
}
