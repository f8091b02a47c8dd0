// Stand-in for Facebook Login, a sign-in service that can not be had here.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
