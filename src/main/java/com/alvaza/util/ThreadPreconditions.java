/*
 * Holds a main-thread check whose empty body makes every call a no-op.
 */
package com.alvaza.util;

/**
 * 空线程检查器
 */
public class ThreadPreconditions {

    public static void checkOnMainThread() {}
}
