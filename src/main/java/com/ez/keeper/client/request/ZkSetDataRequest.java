/*
 * Writes a byte array to one ZooKeeper node, either as a direct call or as part of a
 * multi-operation transaction. doExecute performs the write immediately, while enroll and
 * getResult form a pair: enroll contributes one setData operation to a batch, and getResult reads
 * that operation's outcome back. Both paths return the node's new Stat.
 */
package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZkSetDataRequest extends ZkBaseRequest implements ZkTransactionalRequest
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n5737-B16\n\u00c2\u00a9 Copyright Northwind Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Northwind Ltd.\n\n";
    
    /**
     * Expected node version, or null to skip the version check; both paths turn null into -1,
     * which ZooKeeper treats as "any version".
     */
    Integer version;

    public ZkSetDataRequest(String path, byte[] data, Integer version)
    {
        super(path, ZkEventType.RequestFinished, data);
        this.version = version;
    }

    public ZkSetDataRequest(String path, byte[] data)
    {
        this(path, data, null);
    }

    @Override
    public ZkResult doExecute(ZooKeeper zk, Watcher w) throws Exception
    {
        // The base class holds the payload as an untyped argument, so the cast fails unless a byte
        // array was passed in.
        byte[] d = (byte[]) argument;

        Stat stat = zk.setData(path, d, version != null ? version : -1);

        return new ZkResult(null, stat);
    }

    @Override
    public List<Op> enroll(ZooKeeper zk)
    {
        byte[] d = (byte[]) argument;
        return Collections.singletonList(Op.setData(path, d, version != null ? version : -1));
    }

    @Override
    public ZkResult getResult(List<OpResult> r)
    {
        // Index 0 is read because enroll always contributes exactly one operation.
        OpResult.SetDataResult sdr = (OpResult.SetDataResult) r.get(0);
        return new ZkResult(null, sdr.getStat());
    }
}
