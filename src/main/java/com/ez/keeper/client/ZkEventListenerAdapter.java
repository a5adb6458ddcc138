/*
 * Turns the single notifyEvent callback into one method per event type, casting each event to the
 * class its type implies. A subclass overrides only the cases it wants; every other case ends in
 * the no-op dontCare. Overriding notifyEvent itself and calling super keeps this dispatch while
 * adding work around it.
 */
package com.ez.keeper.client;

/**
 * Dispatches events by their type to one method each. Every method, and every type with no
 * method of its own, ends in {@link #dontCare(ZkEvent)}, which does nothing.
 */
public class ZkEventListenerAdapter implements ZkEventListener {

	@Override
	public void notifyEvent(ZkEvent e) {
		// Each cast depends on the event's type matching its class, for example
		// ConnectionStateChanged with a ZkSessionEvent.
		switch(e.getType()) {
		case ConnectionStateChanged:
			notifySessionEvent((ZkSessionEvent)e);
			break;
		case NodeCreated:
			notifyNodeCreated((ZkNodeEvent)e);
			break;
		case NodeDeleted:
			notifyNodeDeleted((ZkNodeEvent)e);
			break;
		case NodeDataChanged:
			notifyNodeDataChanged((ZkNodeEvent)e);
			break;
		case NodeChildrenChanged:
			notifyNodeChildrenChanged((ZkNodeEvent)e);
			break;
		case NodeDataAvailable:
			notifyNodeDataAvailable((ZkNodeEvent)e);
			break;
		case NodeChildrenAvailable:
			notifyChildrenAvailable((ZkNodeEvent)e);
			break;
		case RequestFinished:
			notifyRequestFinished((ZkRequestEvent)e);
			break;
		// NodeStatAvailable has no method of its own, so it comes here directly.
		default:
			dontCare(e);
		}
	}

	public void notifySessionEvent(ZkSessionEvent e) {
		dontCare(e);
	}

	public void notifyNodeCreated(ZkNodeEvent e) {
		dontCare(e);
	}

	public void notifyNodeDeleted(ZkNodeEvent e) {
		dontCare(e);
	}

	public void notifyNodeDataChanged(ZkNodeEvent e) {
		dontCare(e);
	}

	public void notifyNodeChildrenChanged(ZkNodeEvent e) {
		dontCare(e);
	}

	public void notifyNodeDataAvailable(ZkNodeEvent e) {
		dontCare(e);
	}

	public void notifyChildrenAvailable(ZkNodeEvent e) {
		dontCare(e);
	}

	public void notifyRequestFinished(ZkRequestEvent e) {
		dontCare(e);
	}

	/**
	 * Receives every event that no overridden method took.
	 */
	protected void dontCare(ZkEvent e) {
	}

}
