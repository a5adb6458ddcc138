/*
 * Base type for cache change events, holding the path of the affected node and a description
 * string fixed at construction.
 */
package com.ez.keeper.client.cache;

public class CacheEvent
{
    public static final String COPYRIGHT = "\n"
            + "\n"
            + "Licensed Materials - Property of Samplesoft\n"
            + "5737-B16\n"
            + "\u00C2\u00A9 Copyright Samplesoft 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Samplesoft.\n" + "\n";

    protected String node;
    private final String description;

    public CacheEvent(String node)
    {
        this.node = node;
        // The description is built once from Object's default string and the node, so toString
        // keeps the path given here even if a subclass later reassigns the protected node field.
        this.description = "[" + super.toString() + " node=" + this.node + "]";
    }

    public String getNode()
    {
        return node;
    }

    @Override
    public String toString()
    {
        return description;
    }
}
