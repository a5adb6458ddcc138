/*
 * Cache event that carries only the name of the deleted node.
 */
package com.ez.keeper.client.cache;

/**
 * A cached node was deleted.
 */
public class NodeDeletedEvent extends CacheEvent
{
    public NodeDeletedEvent(String node)
    {
        super(node);
    }
}
