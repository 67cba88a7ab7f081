/*
 * Wraps one request value in a final field that the constructor sets and the getter returns
 * unchanged; null is allowed.
 */
package com.cynovio.holmes.commons.usecase;

/**
 * The value handed to a use case when it is executed.
 *
 * @param <T> the type of the request value
 */
public class UseCaseRequest<T> {
    private final T requestValue;

    public UseCaseRequest(T requestValue) {
        this.requestValue = requestValue;
    }

    public T getRequestValue() {
        return requestValue;
    }
}
