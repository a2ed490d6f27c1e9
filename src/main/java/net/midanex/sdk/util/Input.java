/*
 * Validates SDK string inputs against a regular expression for each kind, with a flag saying
 * whether null is accepted.
 */
package net.midanex.sdk.util;

import java.util.regex.Pattern;

public enum Input {

    APP_ID("[a-zA-Z0-9]{0,128}"),

    UID("[^&\"#%?, ]{3,128}"),

    DISPLAY_NAME("[^\"'<>:]{0,128}", true),

    TOKEN("[a-fA-F0-9]{0,128}"),

    PIN("[0-9]{6}"),

    SUFFIX("[a-zA-Z0-9]{1,128}"),

    MPID("[a-zA-Z0-9]{30}"),

    HASH("[a-fA-F0-9]{40}", true);

    public final Pattern pattern;

    private final boolean nullable;

    Input(final String pattern) {
        this.pattern = Pattern.compile(pattern);
        nullable = false;
    }

    Input(final String pattern, final boolean nullable) {
        this.pattern = Pattern.compile(pattern);
        this.nullable = nullable;
    }

    public boolean isValid(final String val) {
        // Null passes only for kinds built as nullable (DISPLAY_NAME, HASH); otherwise the whole
        // string must match, so PIN accepts "123456" but rejects "12345".
        return (val == null) ? nullable : pattern.matcher(val).matches();
    }

    @Override
    public String toString() {
        return pattern.toString();
    }
}
