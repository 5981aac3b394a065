/*
 * Immutable result of a successful registration. RegisterApi builds it from the answer's "c" and
 * "d" fields, read with optString, so a missing field becomes an empty string.
 */
package cn.mibetia.supersdk.model;

import cn.mibetia.supersdk.openinternal.Response;

/**
 * The account server's answer to a registration.
 */
public class AccountResponse extends Response {

    private final String username;
    private final String packageName;

    /**
     * @param username    the account name the server converted to, empty when it kept the typed one
     * @param packageName the package the server tells the SDK to launch, possibly empty
     */
    public AccountResponse(String username, String packageName) {
        this.username = username;
        this.packageName = packageName;
    }

    public String getUsername() {
        return username;
    }

    public String getPackageName() {
        return packageName;
    }
}
