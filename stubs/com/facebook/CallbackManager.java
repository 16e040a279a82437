package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's callback manager (sign-in and sharing service): it hands the
 * result of a Facebook screen to the callback registered for its request code.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
