/*
 * Builds an ApiException for a failed social network sign-in request. The static lookup maps the
 * HTTP status code to a fixed message before the superclass constructor runs.
 */
package app.errors;

import license.ApiException;

import java.net.HttpURLConnection;

public class SocialNetworkErrorException extends ApiException {
    public SocialNetworkErrorException(int code) {
        super(code, errorMessage(code));
    }

    /**
     * Eight codes have texts, including 409, 406 and 413 for a blank first name, a blank email and
     * a refused policy. Any other code gives a null message.
     */
    private static String errorMessage(int code) {
        String errorMessage = null;
        switch (code) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                errorMessage = "client-id, code_or_token - value is required";
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorMessage = "client_api_account does not found";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                errorMessage = "Problem with connect to facebook";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                errorMessage = "Social network not found";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorMessage = "Internal Server Error";
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                errorMessage = "Customer first name is blank";
                break;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                errorMessage = "Customer email is blank";
                break;
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                errorMessage = "customer is not agree with policy";
                break;
            default:
                break;
        }
        return errorMessage;
    }
}
