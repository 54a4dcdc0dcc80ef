/*
 * Reports a password change: true with an empty message, or false with the reason.
 */
package com.veltaren.loginhmac.listeners;

public interface UserChangePasswordListener {
    void callbackChangePassword(boolean success, String msg);
}
