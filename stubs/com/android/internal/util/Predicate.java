package com.android.internal.util;

/**
 * Stand-in for the Android framework's internal Predicate, which ACRA 4.9.2 uses and which the
 * Android 15 framework that Robolectric runs no longer has.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
