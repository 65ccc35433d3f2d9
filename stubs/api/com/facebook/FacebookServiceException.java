/* Stand-in for the Facebook SDK (login): signs in a local account on this device, no Facebook app or service behind it. */
package com.facebook;

/** The Facebook service could not be reached. */
public class FacebookServiceException extends FacebookException {
    public FacebookServiceException(String message) {
        super(message);
    }
}
