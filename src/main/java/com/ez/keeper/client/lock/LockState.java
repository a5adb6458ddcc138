/*
 * Held state of a read-write lock: none, read or write.
 */
package com.ez.keeper.client.lock;

/**
 * The lock a {@link ReadWriteLock} holds.
 */
public enum LockState {
	None,
	Read,
	Write
}
