/*
 * Checks how LicUtils compares comma-separated server-key lists and how it decodes them into
 * sorted byte keys.
 */
package dnw.srvlic.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class LicUtilsTest {

    @Test
    public void comparesServerKeysInAnyOrder() {
        // The comparison ignores order but needs the same entries on both sides, and a null list
        // does not match KEY_A.
        assertTrue(LicUtils.compareServerKey("KEY_A,KEY_B", "KEY_B,KEY_A"));
        assertFalse(LicUtils.compareServerKey("KEY_A,KEY_B", "KEY_A"));
        assertFalse(LicUtils.compareServerKey(null, "KEY_A"));
    }

    @Test
    public void resolvesEachServerKeySorted() throws Exception {
        // "Qg==" is B and "QQ==" is A
        List<byte[]> keys = LicUtils.resolveMultiServerKey("Qg==,QQ==");
        assertEquals(2, keys.size());
        // The keys come back sorted, A before B, even though B was listed first. An empty string
        // yields null rather than an empty list.
        assertArrayEquals("A".getBytes(), keys.get(0));
        assertArrayEquals("B".getBytes(), keys.get(1));
        assertNull(LicUtils.resolveMultiServerKey(""));
    }
}
