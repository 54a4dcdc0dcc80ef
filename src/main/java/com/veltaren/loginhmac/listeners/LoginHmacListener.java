/*
 * Receives the outcome of login or signup: the parsed profile, or an HTTP status (-1 without a
 * response) and a message.
 */
package com.veltaren.loginhmac.listeners;

import com.veltaren.loginhmac.models.UserProfile;

public interface LoginHmacListener {
    void callbackLoginHmac(UserProfile userProfile);

    void callbackErrorLoginHmac(int error_code, String error_msg);
}
