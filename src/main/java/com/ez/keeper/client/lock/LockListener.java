/*
 * Callback invoked with the new state whenever a lock's state changes.
 */
package com.ez.keeper.client.lock;

/**
 * Told of each change of a {@link ReadWriteLock}'s held state.
 */
public interface LockListener {

	void stateChanged(LockState state);

}
