/*
 * Carries the outcome of one finished request as a RequestFinished event: either a result, or an
 * exception with hasError set. Callers should check hasError() before reading getResult() or
 * getException(), because the field for the other outcome stays null.
 */
package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

/**
 * Indicates that a request sent to the server has finished.
 *
 */
public class ZkRequestEvent extends ZkEvent {
    public final static String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Northwind Software\n"
            + "5737-B16\n" + "\u00c2\u00a9 Copyright Northwind Software 2003, 2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Northwind Software.\n\n";

    ZkResult result;

    boolean hasError;
    Exception ex;

    ZkRequest request;


    /**
     * Success form: request and result are both required, hasError stays false and ex stays null.
     */
    public ZkRequestEvent(ZkRequest request, ZkResult result) {
        super(ZkEventType.RequestFinished);

        if (result == null) throw new IllegalArgumentException("result");
        if (request == null) throw new IllegalArgumentException("type");

        this.result = result;
        this.request = request;
    }


    /**
     * Failure form: neither argument is checked, and result stays null, so getResult() returns
     * null for every failed request.
     */
    public ZkRequestEvent(ZkRequest request, Exception ex) {
        super(ZkEventType.RequestFinished);

        this.request = request;
        hasError = true;
        this.ex = ex;
    }


    public ZkRequest getRequest() {
        return request;
    }


    public ZkResult getResult() {
        return result;
    }


    public boolean hasError() {
        return hasError;
    }


    public Exception getException() {
        return ex;
    }


    @Override
    public String toString() {
        // The exception itself is not printed; only the hasError flag shows that the request
        // failed.
        StringBuilder b = new StringBuilder();

        b.append("[");
        b.append("class: ").append(this.getClass().getSimpleName());
        b.append(", request: ").append(request);
        b.append(", result: ").append(result);
        b.append(", hasError: ").append(hasError);
        b.append("]");

        return b.toString();
    }
}
