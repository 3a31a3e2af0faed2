package com.obtania.haxi.api;

/**
 * Data structure used to deliver both responses and errors
 *
 * @param <T> Response type
 */
public class Result<T> {

    /**
     * On failure error is set and result stays null; alert can come with either outcome.
     */
    public T result;
    public Error error;
    public String alert;

    /**
     * OK only means there is no error, even when result is null.
     */
    public boolean isOK() {

        return this.error == null;
    }

    public boolean hasError() {

        return this.error != null;
    }

    public boolean hasResult() {

        return this.result != null;
    }

    public boolean hasAlert() {

        return this.alert != null;
    }
}
