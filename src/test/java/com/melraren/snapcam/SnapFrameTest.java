/*
 * Checks SendUtils.sendMessage's wire format and reply handling over a BleGatt subclass. The
 * subclass records every chunk written and sets SendUtils.bleResponse after each one. On the first
 * chunk it starts a thread that appends the reply pieces to SendUtils.responseValue 100 ms apart.
 * A reply counts only once its length and check nibble agree; otherwise the call lasts until its
 * timeout.
 */
package com.melraren.snapcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltania.bluetooth.BleGatt;
import com.raltania.bluetooth.SendUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** The SendUtils frame: 0xFF, the JSON's length in hex, the JSON, its check nibble; 20-byte chunks. */
@RunWith(RobolectricTestRunner.class)
public class SnapFrameTest {

    /** A link whose camera acknowledges each chunk and notifies the given pieces after the command. */
    static class Link extends BleGatt {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final String[] pieces;

        Link(String... pieces) {
            this.pieces = pieces;
        }

        @Override
        public void send(byte[] chunk) {
            // Every write must fit in 20 bytes, the chunk size the frame is split into.
            assertTrue(chunk.length <= 20);
            // The feeder starts only while nothing has been written yet, so a command of several
            // chunks still gets one reply.
            if (sent.size() == 0) {
                new Thread(() -> {
                    for (String piece : pieces) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupt ends the feed early, and the pieces not yet appended
                            // are dropped.
                            return;
                        }
                        SendUtils.responseValue.append(piece);
                    }
                }).start();
            }
            sent.write(chunk, 0, chunk.length);
            SendUtils.bleResponse = true;
        }
    }

    private static final String HEAD = SendUtils.check("").substring(0, 1); // 0xFF as the app decodes it

    @Test
    public void aCommandGoesOutFramedAndASplitReplyComesBackWhole() {
        // The declared length 26 hex is 38, the length of the JSON split over the first two
        // pieces; the third piece, d, is its check.
        Link link = new Link(HEAD + "26{\"ssid\":\"Snap", "b1c2\",\"pwd\":\"1234567890\"}", "d");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("VideoMode", "720P");
        long start = System.currentTimeMillis();
        String reply = SendUtils.sendMessage(4, map, 5000, true, link);
        assertEquals("{\"ssid\":\"Snapb1c2\",\"pwd\":\"1234567890\"}", reply);
        assertTrue(System.currentTimeMillis() - start < 5000); // taken as whole once its check nibble matched
        // The JSON is 29 characters, giving length 1d, and the frame ends with check f.
        assertEquals("\u00ff1d{\"Type\":4,\"VideoMode\":\"720P\"}f", new String(link.sent.toByteArray(), StandardCharsets.ISO_8859_1));
        assertFalse(link.isWork());
    }

    @Test
    public void aReplyWithAWrongCheckOrNoneWaitsOutItsTime() {
        long start = System.currentTimeMillis();
        // Length 9 matches {"ret":1}, but check 3 does not, so the reply is never taken and the
        // call runs its full 1000 ms.
        SendUtils.sendMessage(14, null, 1000, false, new Link(HEAD + "9{\"ret\":1}3"));
        assertTrue(System.currentTimeMillis() - start >= 1000);

        Link silent = new Link();
        // With no reply pieces at all, the timeout ends the call with null.
        assertNull(SendUtils.sendMessage(14, null, 1000, false, silent));
        assertFalse(silent.isWork()); // the next command may go
    }
}
