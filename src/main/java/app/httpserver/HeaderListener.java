/*
 * Receives one header value character by character, then a call marking its end.
 */
package app.httpserver;

public interface HeaderListener
{
    void onValueEnd();

    void onValueChar(char chr);
}
