package com.zebra.scantoconnect;

/**
 * Observer of a scanner's state.
 */
public interface SSIScannerObserver
{
    /**
     * This function will be called when a change has been made to the state
     * of a scanner that this interface is observing.
     */
    void update();
}
