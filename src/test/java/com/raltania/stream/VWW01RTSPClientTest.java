/*
 * Runs VWW01RTSPClient against a one-connection RTSP server on loopback that records each request
 * line together with its Transport and Session headers. The peer answers every request with 200 OK
 * and the same CSeq. It adds an SDP body for DESCRIBE, and server ports plus a session for SETUP.
 * The test expects start to send OPTIONS, DESCRIBE, SETUP on the SDP's control track and PLAY, and
 * shutdown to send TEARDOWN with the session and then close the connection.
 */
package com.raltania.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VWW01RTSPClientTest {

    @Test
    public void setsUpPlaysAndTearsDownTheStream() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single client.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final String url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/live";
        final List<String> requests = new ArrayList<String>();
        Thread peer = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    OutputStream out = socket.getOutputStream();
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        String request = line, cseq = "";
                        // Headers run up to the blank line; if the stream ends first, line is
                        // null, the peer ends by exception, and the exception text is recorded.
                        for (line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                            if (line.startsWith("CSeq:")) {
                                cseq = line.substring(5).trim();
                            } else if (line.startsWith("Transport:") || line.startsWith("Session:")) {
                                request += " | " + line;
                            }
                        }
                        requests.add(request);
                        String sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1\r\n";
                        // Content-Length counts characters, which equals bytes here because the
                        // SDP is ASCII.
                        String reply = request.startsWith("DESCRIBE") ? "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp
                                : request.startsWith("SETUP") ? "Transport: RTP/AVP;unicast;client_port=16268-16269;server_port=6970-6971\r\nSession: 1234;timeout=60\r\n\r\n"
                                : "\r\n";
                        out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + reply).getBytes());
                    }
                } catch (Exception e) {
                    // A failure becomes an entry in requests, so the final list comparison shows
                    // it.
                    requests.add(e.toString());
                }
            }
        });
        peer.start();

        VWW01RTSPClient client = new VWW01RTSPClient(new InetSocketAddress("127.0.0.1", server.getLocalPort()),
                new InetSocketAddress("127.0.0.1", 0), url);
        client.start();
        // 6971 is the second port of server_port=6970-6971, so SETUP must be done by the time
        // start returns.
        assertEquals(6971, client.getRTCPPORT());
        client.shutdown();
        // The peer's loop ends only when the client closes its side; the TERMINATED check below
        // shows that the join did not just time out.
        peer.join(5000);
        assertEquals(Arrays.asList(
                "OPTIONS " + url + " RTSP/1.0",
                "DESCRIBE " + url + " RTSP/1.0",
                "SETUP " + url + "/trackID=1 RTSP/1.0 | Transport: RTP/AVP;unicast;client_port=16268-16269",
                "PLAY " + url + " RTSP/1.0 | Session: 1234",
                "TEARDOWN " + url + " RTSP/1.0 | Session: 1234"), requests);
        assertTrue(peer.getState() == Thread.State.TERMINATED);
        server.close();
    }
}
