package com.ez.keeper.client.cache;

/**
 * Cache entry when node data is available.
 */
public class CacheDataEntry
{
    public static final String COPYRIGHT = "\n"
            + "\n"
            + "Licensed Materials - Property of Samplesoft\n"
            + "5737-B16\n"
            + "\u00C2\u00A9 Copyright Samplesoft 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Samplesoft.\n" + "\n";

    /**
     * The constructor is package-private and there are no setters, so newer data is stored as a
     * new entry rather than by changing this one.
     */
    private String nodePath;
    private byte[] data;
    /**
     * Filled from the stat's data version; LocalCache replaces an entry only when the new number
     * is higher.
     */
    private int version;
    private long txid;

    /**
     * Initializes a new instance of the {@link CacheDataEntry} class.
     * 
     * <p>
     * This constructor is internal only.
     * </p>
     * 
     * @param nodePath
     *            The node path.
     * @param data
     *            The node data.
     * @param version
     *            The node data version.
     * @param txid
     *            The node modification transaction identifier.
     */
    CacheDataEntry(String nodePath, byte[] data, int version, long txid)
    {
        this.nodePath = nodePath;
        this.data = data;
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
     * Gets the node data.
     * 
     * @return The node data.
     */
    public byte[] getData()
    {
        // Returns the array given to the constructor, not a copy, so writes to it show in the
        // cache.
        return data;
    }

    /**
     * Gets the node data version.
     * 
     * @return The node data version.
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
