package com.zalvaza.niva.util;

/**
 * Prepares a response body for JSON parsing.
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    /**
     * The body without surrounding white space.
     */
    public static String parseResponse(String response) {
        return response.trim();
    }
}
