/*
 * Simplified connection states reported to state listeners.
 */
package com.ez.keeper.client.state;

public enum SessionState
{
    Disconnected, Connected, Expired
}
