/*
 * A Logger2 whose log call ignores both strings and does nothing.
 */
package com.galmefen.storage_sdk;

import app.httpserver.Logger2;

public final class NoOpListener implements Logger2 {
    @Override
    public void log(final String s, final String s1) {
        // NOP
    }
}
