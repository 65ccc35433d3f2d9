/*
 * Checked exception that carries an integer code next to its message and prints both as one
 * sentence.
 */
package license;

/**
 * Base API exception.
 */
public class ApiException extends Exception {

    /** Internal code */
    private int code;

    /** Create with error code and message */
    public ApiException(int code, String message) {
        // For instances built here, getMessage returns an empty string rather than null.
        super((message != null) ? message : "");
        this.code = code;
    }

    /** Get internal code */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        String message = getMessage();
        if (message == null)
            message = "";

        int length = message.length();
        StringBuilder sb = new StringBuilder(length + 15);
        // Example: code 7 with "Bad key" gives "Code: 7; Bad key." and an empty message gives
        // "Code: 7.".
        sb.append("Code: ").append(getCode()).append((length > 0)?';':'.');

        if (length > 0) {
            sb.append(' ').append(message);
            if (message.charAt(length - 1) != '.')
                sb.append('.');
        }

        return sb.toString();
    }
}
