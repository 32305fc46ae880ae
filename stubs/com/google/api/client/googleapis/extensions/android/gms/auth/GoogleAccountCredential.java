package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

/**
 * Stand-in for the Google account credential, a sign-in service: it gets no token, it only marks
 * each request with the selected account name, which the Drive stand-in behind AndroidHttp
 * requires before it answers.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {
    private String accountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        // The library puts a fetched OAuth token after Bearer. This stub sends the account name
        // itself.
        if (accountName != null) {
            request.getHeaders().setAuthorization("Bearer " + accountName);
        }
    }
}
