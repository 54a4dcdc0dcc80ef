/*
 * Collects the server endpoints the login module calls: employee signup, login, logout, password
 * reset and change, and the employee license. Most come as a full URL paired with the same path
 * minus the api/v1/ prefix, plus one shared query string.
 */
package com.veltaren.loginhmac.urls;

public class UrlsLoginHmac {
    /**
     * Same address as LOGIN_URL, so user info and login hit one endpoint.
     */
    public static final String SERVER_USER_INFO_URL = "https://ride-api.example/api/v1/login_funcionario/";

    public static final String SIGNUP_URL = "https://ride-api.example/api/v1/cadastro_funcionario/";
    public static final String SIGNUP_PATH = "cadastro_funcionario/";

    public static final String LOGIN_URL = "https://ride-api.example/api/v1/login_funcionario/";
    public static final String LOGIN_PATH = "login_funcionario/";

    public static final String LOGOUT_URL = "https://ride-api.example/api/v1/logout/";
    public static final String LOGOUT_PATH = "logout/";

    public static final String RECOVER_PASSWORD_URL = "https://ride-api.example/api/v1/user/reset_password/";
    public static final String RECOVER_PASSWORD_PATH = "user/reset_password/";

    public static final String CHANGE_PASSWORD_URL = "https://ride-api.example/api/v1/user/change_password/";
    public static final String CHANGE_PASSWORD_PATH = "user/change_password/";

    public static final String LICENSE_URL = "https://ride-api.example/api/v1/funcionario/licenca/";
    public static final String LICENSE_PATH = "funcionario/licenca/";

    /**
     * Holds no leading ? or &, so whoever appends it must add the separator.
     */
    public static final String LOGIN_DEFAULT_FORMAT = "format=json";
}
