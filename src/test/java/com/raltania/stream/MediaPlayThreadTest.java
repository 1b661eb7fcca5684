/*
 * Checks that MediaPlayThread builds frames from the packets in ApplicationConst.rtpNoMap as laid
 * out by ApplicationConst.videoFrame. It sends each frame to a loopback socket on PLAYER_PORT only
 * when all its packets are present, with the payloads joined in order and the HEADER_LENGTH header
 * left out.
 */
package com.raltania.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaPlayThreadTest {

    @Test
    public void sendsAFrameOnlyWhenWholeWithItsPacketsInOrder() throws Exception {
        ApplicationConst.threadRun = true;
        ApplicationConst.rtpNoMap.clear();
        ApplicationConst.videoFrame.clear();
        ApplicationConst.jumpRtpNo.clear();
        ApplicationConst.calRtpNo = 10;
        ApplicationConst.playRtpNo = 10;
        // Frame 1 starts at packet 10 and frame 2 at 13, so frame 1 is expected to cover 10 to 12;
        // frame 3 at 15 closes frame 2 in the same way.
        frame(1, 10, 1); // packets 10-12
        frame(2, 13, 2); // packets 13-14
        frame(3, 15, 2);
        // Packets are stored out of order and 13 is left out, so frame 1 is complete but frame 2
        // is not.
        packet(12, "c");
        packet(10, "a");
        packet(14, "e");
        packet(11, "b");
        DatagramSocket player = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaPlayThread.PLAYER_PORT));
        MediaPlayThread play = new MediaPlayThread(InetAddress.getLoopbackAddress(), new DatagramSocket());
        play.start();

        assertEquals("abc", receive(player, 5000));
        try {
            // A timeout within 500 ms is the expected outcome here: nothing may be sent while 13
            // is missing.
            fail("sent without packet 13: " + receive(player, 500));
        } catch (SocketTimeoutException expected) {
        }
        packet(13, "d");
        // call wakes the thread to look again now that 13 is present.
        play.call();
        assertEquals("de", receive(player, 5000));
        // After frame 2, playRtpNo is at 15, the start of frame 3, and jumpRtpNo holds key 2 for
        // the frame just sent.
        assertEquals(15, ApplicationConst.playRtpNo);
        assertTrue(ApplicationConst.jumpRtpNo.containsKey(2));
        play.interrupt();
        player.close();
    }

    private static void frame(int seqNo, int start, int type) {
        VideoFrameInfo info = new VideoFrameInfo();
        info.setSeqNo(seqNo);
        info.setStart(start);
        info.setType(type);
        ApplicationConst.videoFrame.put(seqNo, info);
    }

    private static void packet(int rtpNo, String payload) {
        ApplicationConst.rtpNoMap.put(rtpNo, PacketUtils.Append(new byte[MediaPlayThread.HEADER_LENGTH], payload.getBytes()));
    }

    private static String receive(DatagramSocket socket, int timeoutMs) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
        socket.setSoTimeout(timeoutMs);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }
}
