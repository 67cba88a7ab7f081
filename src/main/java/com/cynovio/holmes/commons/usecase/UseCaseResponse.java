/*
 * Wraps one response value in a final field. The no-argument constructor stores null, for use
 * cases that succeed with nothing to return.
 */
package com.cynovio.holmes.commons.usecase;

/**
 * The value a use case hands to its callback on success.
 *
 * @param <T> the type of the response value
 */
public class UseCaseResponse<T> {
    private final T responseValue;

    public UseCaseResponse() {
        this(null);
    }

    public UseCaseResponse(T responseValue) {
        this.responseValue = responseValue;
    }

    public T getResponseValue() {
        return responseValue;
    }
}
