package com.ez.keeper.client.cache;

/**
 * Raised when the cache can't answer.
 */
public class CacheException extends RuntimeException
{
    public CacheException(int code, String message)
    {
        // For message "x" and code 3 the text is "x (code 3)".
        super(String.format("%s (code %d)", message, code));
    }
}
