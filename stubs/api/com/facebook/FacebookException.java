/* Stand-in for the Facebook SDK (login): signs in a local account on this device, no Facebook app or service behind it. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
