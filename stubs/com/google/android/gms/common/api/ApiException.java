// Stand-in for the Google Play services ApiException: a failed sign-in.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
