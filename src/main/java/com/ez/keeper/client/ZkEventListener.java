package com.ez.keeper.client;

/**
 * Receives events of a session: session state changes, watched node changes and finished requests.
 */
public interface ZkEventListener {

	/**
	 * Called for each event.
	 * 
	 * @param e An event
	 */
	void notifyEvent(ZkEvent e);

}
