// Stand-in for Android's hidden interface com.android.internal.util.Predicate, which Fresco 0.14.1
// implements and the Android 15 host jar no longer holds. One method, as Fresco calls it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
