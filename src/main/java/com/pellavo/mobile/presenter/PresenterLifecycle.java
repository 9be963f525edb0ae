/*
 * Two lifecycle hooks, start and stop, with no arguments or results.
 */
package com.pellavo.mobile.presenter;

public interface PresenterLifecycle {

    void start();
    
    void stop();
}
