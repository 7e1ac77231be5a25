package com.miretra.mea2.models;

/**
 * Interface used to support the composite pattern.
 */
public interface Criteria<T> {
    public boolean matches(T object);
}
