/*
 * Checks which values the Input validators accept, including the inputs for which null counts as
 * valid.
 */
package net.midanex.sdk.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputTest {

    @Test
    public void connectionInputsFollowTheirPatterns() {
        assertTrue(Input.APP_ID.isValid("abc123"));
        assertFalse(Input.APP_ID.isValid("YOUR_RTCC_APP_ID"));
        assertFalse(Input.APP_ID.isValid(null));
        assertTrue(Input.UID.isValid("patient42"));
        // "ab" and "a b c" are both rejected as uids, while "patient42" is accepted.
        assertFalse(Input.UID.isValid("ab"));
        assertFalse(Input.UID.isValid("a b c"));
        assertTrue(Input.PIN.isValid("123456"));
        // Six digits are accepted as a PIN and five are not.
        assertFalse(Input.PIN.isValid("12345"));
    }

    @Test
    public void nullIsValidOnlyWhereAllowed() {
        assertTrue(Input.DISPLAY_NAME.isValid(null));
        assertTrue(Input.HASH.isValid(null));
        assertFalse(Input.TOKEN.isValid(null));
        // A display name may be null but may not be "<b>".
        assertFalse(Input.DISPLAY_NAME.isValid("<b>"));
    }
}
