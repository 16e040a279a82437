/*
 * Wraps a value with an epoch-millisecond deadline; getData returns null from that instant on, but
 * the public field does not check expiry.
 */
package org.cocos2dx.lib.common;

public class TmpData<T>
{
    public final T data;
    private long mExpireAt;

    public TmpData(T data, long expireAt)
    {
        this.data = data;
        mExpireAt = expireAt;
    }

    public T getData()
    {
        long now = System.currentTimeMillis();
        if (now >= mExpireAt)
        {
            return null;
        }
        return this.data;
    }
}
