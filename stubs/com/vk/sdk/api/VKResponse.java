package com.vk.sdk.api;

/**
 * Stand-in for a VK API response: the request that it answers.
 */
public class VKResponse {
    public final VKRequest request;

    public VKResponse(VKRequest request) {
        this.request = request;
    }
}
