/*
 * Stand-in for the Downjoy channel SDK (login, payment, exit dialog, role report), which is not
 * published on Maven Central. Plain replacement: it shows no UI and answers at once.
 */
package com.downjoy;

/**
 * code 2000 success, 2001 failure, 2002 cancel.
 */
public interface CallbackListener<T> {
    void callback(int code, T result);
}
