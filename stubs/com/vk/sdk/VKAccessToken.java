package com.vk.sdk;

/**
 * Stand-in for the VK SDK's access token.
 */
public class VKAccessToken {
    public final String accessToken;

    public VKAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
