package com.ez.keeper.client.cache;

/**
 * Raised when the cache can't answer.
 */
public class CacheException extends RuntimeException
{
    private final int code;

    public CacheException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
