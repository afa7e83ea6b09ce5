/*
 * A test-side Response that records whichever of value or error arrives first and lets the test
 * block until one does. get fails the test on an error, while failure returns the error. Both wait
 * at most 10 s, and then throw AssertionError "no answer". The fields are volatile because the
 * callback thread writes them and the test thread reads them.
 */
package es.prilevel.tv;

import es.prilevel.tv.apiinteraction.Response;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Response a test waits on: the value, or the error the call ended with.
 */
public class Await<T> extends Response<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    public volatile T value;
    public volatile Exception error;

    @Override
    public void onResponse(T response) {
        value = response;
        done.countDown();
    }

    @Override
    public void onError(Exception exception) {
        error = exception;
        done.countDown();
    }

    public T get() {
        await();
        if (error != null) {
            throw new AssertionError("call failed", error);
        }
        return value;
    }

    public Exception failure() {
        await();
        return error;
    }

    private void await() {
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("no answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
