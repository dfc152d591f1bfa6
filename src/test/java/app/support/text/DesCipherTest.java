/*
 * Checks that DesCipher.encrypt changes its text and that DesCipher.decrypt restores it only with
 * the same key, while a different key yields something else and a one-character key makes encrypt
 * return null.
 */
package app.support.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DesCipherTest {

    @Test
    public void aMessageComesBackOnlyWithItsKey() {
        String sealed = DesCipher.encrypt("role=hero;gold=100", "k3y-2026");
        assertNotEquals("role=hero;gold=100", sealed);
        assertEquals("role=hero;gold=100", DesCipher.decrypt(sealed, "k3y-2026"));
        assertNotEquals("role=hero;gold=100", DesCipher.decrypt(sealed, "other-k1"));
        assertNull(DesCipher.encrypt("short key", "k"));
    }
}
