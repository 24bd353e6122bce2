package com.lorvalor.network.async;

/** Receives the result of a background task on the main thread, or its error message. */
public interface AsyncTaskCompleteListener<T> {

    void onTaskComplete(T result);

    void onError(String error);
}
