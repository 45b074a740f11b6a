/*
 * Declares a back-press hook that returns a boolean result to its caller.
 */
package com.hikvision.automobile.listener;

public interface BackEvent {
    boolean onBackPressed();
}
