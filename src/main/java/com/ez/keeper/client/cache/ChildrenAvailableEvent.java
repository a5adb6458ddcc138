/*
 * Event raised when a node's children list is stored in the cache, carrying the new children entry
 * and the one it replaced. LocalCache passes null as the old entry the first time it stores
 * children for a path.
 */
package com.ez.keeper.client.cache;

public class ChildrenAvailableEvent extends CacheEvent
{
    public static final String COPYRIGHT = "\n"
            + "\n"
            + "Licensed Materials - Property of Samplesoft\n"
            + "5737-B16\n"
            + "\u00C2\u00A9 Copyright Samplesoft 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Samplesoft.\n" + "\n";

    private CacheChildrenEntry oldData;
    private CacheChildrenEntry data;

    public ChildrenAvailableEvent(String node, CacheChildrenEntry oldData,
            CacheChildrenEntry data)
    {
        super(node);

        // A null new entry is rejected with IllegalArgumentException, so getData never returns
        // null; only getOldData may.
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }

        this.oldData = oldData;
        this.data = data;
    }

    public CacheChildrenEntry getOldData()
    {
        return oldData;
    }

    public CacheChildrenEntry getData()
    {
        return data;
    }
}
