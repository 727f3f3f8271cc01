package com.calnelor.xlog.core.utils;

/**
 * The intercepted call; unlike java.util.concurrent.Callable it may throw any Throwable.
 */
@FunctionalInterface
public interface Callable<V> {
    V call() throws Throwable;
}
