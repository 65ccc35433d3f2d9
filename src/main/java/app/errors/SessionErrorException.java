/*
 * Builds an ApiException for a failed session request, pairing the HTTP status code with a fixed
 * message chosen by the static lookup below.
 */
package app.errors;

import license.ApiException;

import java.net.HttpURLConnection;

public class SessionErrorException extends ApiException {

    public SessionErrorException(int code) {
        super(code, errorMessage(code));
    }

    /**
     * Only 400, 401 and 500 have texts; every other status code yields a null message.
     */
    private static String errorMessage(int code) {
        String errorMessage = null;
        switch (code) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                errorMessage = "client-id, session-id - value is required";
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorMessage = "client_api_account, client_api_account.session - does not found";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorMessage = "Internal Server Error";
                break;
            default:
                break;
        }
        return errorMessage;
    }
}
