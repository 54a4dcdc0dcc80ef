/*
 * Callback that delivers a single UserProfile to its caller.
 */
package com.veltaren.loginhmac.listeners;

import com.veltaren.loginhmac.models.UserProfile;

public interface UserProfileListener {
    void callbackUserProfile(UserProfile userProfile);
}
