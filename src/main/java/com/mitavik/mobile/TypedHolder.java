/*
 * Generic marker interface with one type parameter T and no methods.
 */
package com.mitavik.mobile;

public interface TypedHolder<T> {
}
