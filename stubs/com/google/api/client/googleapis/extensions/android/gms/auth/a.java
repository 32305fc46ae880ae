package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import java.util.Collection;

/**
 * Stand-in for the Google account credential: it only holds the selected account name, which the
 * Drive stand-in requires before it answers a request.
 */
public class a {
    private String accountName;

    public static a d(Context context, Collection<String> scopes) {
        return new a();
    }

    public a c(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }
}
