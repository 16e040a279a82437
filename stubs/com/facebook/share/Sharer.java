package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's sharer (sharing service).
 */
public interface Sharer {
    /**
     * Empty here; the Facebook SDK's Result carries a post id.
     */
    class Result {
    }
}
