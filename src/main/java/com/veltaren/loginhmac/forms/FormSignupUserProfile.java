/*
 * The profile edit fields plus the password, so the signup body also carries the login
 * credentials.
 */
package com.veltaren.loginhmac.forms;

import com.veltaren.loginhmac.models.UserProfile;

public class FormSignupUserProfile extends FormEditUserProfile {
    public FormSignupUserProfile(String email, String password, String telefone, String firstName) {
        super(email, telefone, firstName);
        mFields.put(UserProfile.POST_FIELD_PASSWORD, password);
    }
}
