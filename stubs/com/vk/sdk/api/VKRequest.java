package com.vk.sdk.api;

import android.util.Log;

/**
 * Stand-in for a VK API request: VK's server is not here, so the request is logged and completes
 * at once with a response that carries it.
 */
public class VKRequest {
    public final String methodName;
    public final VKParameters parameters;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public void executeWithListener(VKRequestListener listener) {
        Log.d("VKRequest", methodName + " " + parameters);
        listener.onComplete(new VKResponse(this));
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
