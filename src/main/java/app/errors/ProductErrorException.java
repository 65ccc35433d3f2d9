/*
 * Picks a fixed message for the HTTP status code of a failed product licence request and passes
 * the code and message to ApiException. The lookup is static because it runs inside the super
 * call, before the instance exists.
 */
package app.errors;

import license.ApiException;

import java.net.HttpURLConnection;

public class ProductErrorException extends ApiException {
    public ProductErrorException(int code) {
        super(code, errorMessage(code));
    }

    /**
     * Eight codes have texts: 400, 401, 404, 409, 410, 500, 406 and 412. Any other code, 403 for
     * example, leaves the message null.
     */
    private static String errorMessage(int code) {
        String errorMessage = null;
        switch (code) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                errorMessage = "client-id, session-id, sku, guid - value is required";
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorMessage = "client_api_account, client_api_account.session - does not found";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                errorMessage = "Product or customer does not found";
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                errorMessage = "Product is not trial";
                break;
            case HttpURLConnection.HTTP_GONE:
                errorMessage = "Product is already activated on other GUID";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorMessage = "Internal Server Error, problem_with_pool_for_automatic_usage," +
                        " PROBLEM_WITH_SN_GENERATION";
                break;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                errorMessage = "Trial parameters are not set for products";
                break;
            case HttpURLConnection.HTTP_PRECON_FAILED:
                errorMessage = "Customer exceed trial extension count";
                break;
            default:
                break;
        }
        return errorMessage;
    }
}
