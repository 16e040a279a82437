package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK's error.
 */
public class VKError {
    public final String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
