// Stand-in for Google Play services' Task (com.google.android.gms.tasks): a task that is already
// complete, with a result or an exception. Only the members the app calls.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Runs listener now; Play services posts it.
        listener.onComplete(this);
        return this;
    }
}
