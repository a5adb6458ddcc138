/*
 * Receives each simplified state that the monitor passes on.
 */
package com.ez.keeper.client.state;

public interface SessionStateListener
{
    void onStateChanged(SessionState state);
}
