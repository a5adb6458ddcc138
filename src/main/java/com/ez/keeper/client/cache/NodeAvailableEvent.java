/*
 * Event raised when a node's data is stored in the cache, carrying the new data entry and the one
 * it replaced. LocalCache passes null as the old entry when no data was cached for that path
 * before.
 */
package com.ez.keeper.client.cache;

public class NodeAvailableEvent extends CacheEvent
{
    public static final String COPYRIGHT = "\n"
            + "\n"
            + "Licensed Materials - Property of Samplesoft\n"
            + "5737-B16\n"
            + "\u00C2\u00A9 Copyright Samplesoft 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Samplesoft.\n" + "\n";

    private CacheDataEntry oldData;
    private CacheDataEntry data;

    public NodeAvailableEvent(String node, CacheDataEntry oldData,
            CacheDataEntry data)
    {
        super(node);

        // A null new entry is rejected with IllegalArgumentException, so only getOldData can
        // return null.
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }

        this.oldData = oldData;
        this.data = data;
    }

    public CacheDataEntry getOldData()
    {
        return oldData;
    }

    public CacheDataEntry getData()
    {
        return data;
    }
}
