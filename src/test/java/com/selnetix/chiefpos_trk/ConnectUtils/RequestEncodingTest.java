/*
 * Plain checks that need no activity. xmlTag wraps a value in T-prefixed opening and closing tags
 * and returns an empty string for an empty or null value, while xmlTagConstraintTag keeps the
 * empty value and drops only null. The second test requires that encode changes the text and that
 * decode restores it exactly, Chinese characters included.
 */
package com.selnetix.chiefpos_trk.ConnectUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What every server call rests on: the request's tags and the 3DES wrapping of the whole request. */
@RunWith(RobolectricTestRunner.class)
public class RequestEncodingTest {

    @Test
    public void xmlTagLeavesOutEmptyValuesButConstraintTagKeepsThem() {
        assertEquals("<T0300>390001</T0300>", ConnectData.xmlTag("0300", "390001"));
        assertEquals("", ConnectData.xmlTag("0230", ""));
        assertEquals("", ConnectData.xmlTag("0230", null));
        assertEquals("<T554929></T554929>", ConnectData.xmlTagConstraintTag("554929", ""));
        assertEquals("", ConnectData.xmlTagConstraintTag("554929", null));
    }

    @Test
    public void tripleDesRoundTripsUnicodeRequests() {
        // The non-ASCII name makes the round trip cover the text encoding around the cipher, not
        // only ASCII bytes.
        String trans = "<Trans><T0300>390001</T0300><T0233>王小明</T0233></Trans>";
        String encoded = TripleDESUtils.encode(trans);
        assertNotEquals(trans, encoded);
        assertEquals(trans, TripleDESUtils.decode(encoded));
    }
}
