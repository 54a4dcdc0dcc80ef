/*
 * Holds a user's account fields as read from JSON by Gson: each field carries @Expose and a
 * @SerializedName that gives its JSON key, and every String field starts as an empty string rather
 * than null. getSocialName builds a display name from these fields, and the other methods are
 * plain accessors.
 */
package com.veltaren.loginhmac.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {

    @Expose
    @SerializedName("id")
    private Long mId;

    @Expose
    @SerializedName("username")
    private String mUsername="";

    @Expose
    @SerializedName("first_name")
    private String mFirstName="";

    @Expose
    @SerializedName("last_name")
    private String mLastName="";

    @Expose
    @SerializedName("email")
    private String mEmail="";

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri="";

    @Expose
    @SerializedName("is_active")
    private Boolean isActive = false;

    /**
     * Builds the name from first and last name, falling back to the username only when both are
     * empty. For example, first "A" and last "B" give "A B", first "A" alone gives "A " with a
     * trailing space, last "B" alone gives "B", and both empty give the username. It expects
     * non-null names, because equals is called on them and a null passed to a setter would throw
     * here.
     */
    public String getSocialName()
    {
        String social_name="";

        if (!mFirstName.equals(""))
        {
            social_name+=mFirstName + " ";
        }
        if (!mLastName.equals(""))
        {
            social_name+=mLastName;
        }

        if (social_name.equals(""))
        {
            social_name+=mUsername;
        }

        return social_name;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastname() {
        return mLastName;
    }

    public void setLastname(String lastname) {
        mLastName = lastname;
    }

    public String getResourceUri() {
        return mResourceUri;
    }

    public void setResourceUri(String resourceUri) {
        mResourceUri = resourceUri;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public Boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }


}
