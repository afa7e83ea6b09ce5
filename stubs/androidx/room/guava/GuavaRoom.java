/*
 * Stand-in for GuavaRoom of androidx.room:room-guava, which no registry here serves. Only the
 * member that the committed Room DAOs call, written from those calls.
 */
package androidx.room.guava;

import android.os.CancellationSignal;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;

public class GuavaRoom {

    /**
     * Runs the callable on the database's query executor (its transaction executor, inside a
     * transaction, when inTransaction is set). Cancelling the future cancels the signal, which
     * aborts a running query. With releaseQuery the query is released once the future is done.
     */
    public static <T> ListenableFuture<T> createListenableFuture(final RoomDatabase roomDatabase, boolean inTransaction,
                                                                 final Callable<T> callable, final RoomSQLiteQuery query,
                                                                 boolean releaseQuery, final CancellationSignal cancellationSignal) {
        final ListenableFutureTask<T> task = inTransaction
                ? ListenableFutureTask.create(() -> roomDatabase.runInTransaction(callable))
                : ListenableFutureTask.create(callable);

        if (cancellationSignal != null) {
            task.addListener(() -> {
                if (task.isCancelled()) {
                    cancellationSignal.cancel();
                }
            }, MoreExecutors.directExecutor());
        }
        if (releaseQuery) {
            task.addListener(query::release, MoreExecutors.directExecutor());
        }

        (inTransaction ? roomDatabase.getTransactionExecutor() : roomDatabase.getQueryExecutor()).execute(task);
        return task;
    }
}
