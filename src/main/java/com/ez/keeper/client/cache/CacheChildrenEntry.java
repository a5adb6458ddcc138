package com.ez.keeper.client.cache;

import java.util.List;

/**
 * Cache entry when node children are available.
 */
public class CacheChildrenEntry
{
    public static final String COPYRIGHT = "\n"
            + "\n"
            + "Licensed Materials - Property of Samplesoft\n"
            + "5737-B16\n"
            + "\u00C2\u00A9 Copyright Samplesoft 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Samplesoft.\n" + "\n";
    /**
     * The constructor is package-private and there are no setters, so a newer listing is stored as
     * a new entry rather than by changing this one.
     */
    private String nodePath;
    private List<String> children;
    /**
     * Filled from the stat's cversion; LocalCache replaces an entry only when the new number is
     * higher.
     */
    private int version;
    /**
     * Filled from the stat's czxid, the node creation id, unlike CacheDataEntry which holds the
     * last-modified id.
     */
    private long txid;

    /**
     * Initializes a new instance of the {@link CacheChildrenEntry} class.
     * 
     * <p>
     * This constructor is internal only.
     * </p>
     * 
     * @param nodePath
     *            The node path.
     * @param children
     *            The children list.
     * @param version
     *            The children list version.
     * @param txid
     *            The node creation transaction identifier.
     */
    CacheChildrenEntry(String nodePath, List<String> children, int version,
            long txid)
    {
        this.nodePath = nodePath;
        this.children = children;
        this.version = version;
        this.txid = txid;
    }

    /**
     * Gets the path of the node.
     * 
     * @return The node path.
     */
    public String getPath()
    {
        return nodePath;
    }

    /**
     * Gets the children list.
     * 
     * @return The children list.
     */
    public List<String> getChildren()
    {
        // Returns the list given to the constructor, not a copy, so changes to it show in the
        // cache.
        return children;
    }

    /**
     * Gets the children list version.
     * 
     * @return The children list version.
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Gets the transaction id.
     * 
     * @return The transaction id.
     */
    public long getTxid()
    {
        return txid;
    }
}
