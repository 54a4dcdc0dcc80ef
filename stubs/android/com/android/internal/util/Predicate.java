// Stands in for the hidden framework interface that Fresco loads (absent from SDK 35's android-all).
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
