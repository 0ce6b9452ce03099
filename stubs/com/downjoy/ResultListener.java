/*
 * Stand-in for the Downjoy channel SDK (login, payment, exit dialog, role report), which is not
 * published on Maven Central. Plain replacement: it shows no UI and answers at once.
 */
package com.downjoy;

public interface ResultListener {
    void onResult(Object result);
}
