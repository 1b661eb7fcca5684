/*
 * Runs the RTSP handshake over one TCP connection bound to a given local address. The request
 * method writes each message, with a CSeq that goes up by one each time and the Session header
 * once one is known, then reads the reply's status, headers and body. start performs the setup
 * steps in order. Any failure stops the sequence at that step and is only logged, so rtcpPort
 * stays -1 unless SETUP succeeded. shutdown runs TEARDOWN and closes the socket on a thread of its
 * own, holding the same lock as start so the two never interleave.
 */
package com.raltania.stream;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * RTSP client of the camera's live stream: on start() OPTIONS, DESCRIBE, SETUP (RTP to client port
 * 16268, RTCP 16269) and PLAY; on shutdown() TEARDOWN. The camera's RTCP port comes from SETUP's reply.
 */
public class VWW01RTSPClient {
	private static final String TAG = "VWW01RTSPClient";
	/**
	 * Sent as the RTP port; RTCP uses the next port, 16269.
	 */
	private static final int CLIENT_PORT = 16268;

	private final InetSocketAddress server;
	private final InetSocketAddress local;
	private final String url;
	private Socket socket;
	private BufferedReader in;
	/**
	 * Incremented before each send, so OPTIONS carries CSeq 1, DESCRIBE 2, and so on.
	 */
	private int cseq = 0;
	/**
	 * Taken from any reply that has a Session header, without its parameters; for example,
	 * "12345;timeout=60" gives "12345". Every later request sends it back.
	 */
	private String session;
	private int rtcpPort = -1;

	public VWW01RTSPClient(InetSocketAddress server, InetSocketAddress local, String url) {
		this.server = server;
		this.local = local;
		this.url = url;
	}

	public synchronized void start() {
		try {
			socket = new Socket();
			// Binding before connect fixes the local address and port that the camera sees.
			socket.bind(local);
			socket.connect(server, 10000);
			// Each readLine or read that waits longer than 10 s fails with an exception, which
			// ends start.
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			request("OPTIONS", url, "");
			String sdp = request("DESCRIBE", url, "Accept: application/sdp\r\n").get("");
			// the stream's own control URL is the last a=control line of the description
			String track = url;
			for (String line : sdp.split("\r?\n")) {
				if (line.startsWith("a=control:")) {
					String control = line.substring(10).trim();
					track = control.startsWith("rtsp://") ? control : control.equals("*") ? url : url + "/" + control;
				}
			}
			String transport = request("SETUP", track,
					"Transport: RTP/AVP;unicast;client_port=" + CLIENT_PORT + "-" + (CLIENT_PORT + 1) + "\r\n").get("transport");
			for (String part : transport.split(";")) {
				if (part.startsWith("server_port=")) {
					String[] ports = part.substring(12).split("-");
					// "server_port=6970-6971" gives 6971, and a single "server_port=6970" gives
					// 6970 + 1 = 6971.
					rtcpPort = ports.length > 1 ? Integer.parseInt(ports[1].trim()) : Integer.parseInt(ports[0].trim()) + 1;
				}
			}
			// PLAY goes to the session URL, not the track, and carries the session from SETUP's
			// reply.
			request("PLAY", url, "Range: npt=0.000-\r\n");
		} catch (Exception e) {
			Log.e(TAG, "start", e);
		}
	}

	/** The camera's RTCP port, from SETUP's Transport reply; -1 before it. */
	public int getRTCPPORT() {
		return rtcpPort;
	}

	public void shutdown() {
		// the caller may be the main thread, which must not use the network
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (VWW01RTSPClient.this) {
					try {
						if (session != null) {
							// TEARDOWN is sent only when a session was set up; if it fails, the
							// socket is still closed below.
							request("TEARDOWN", url, "");
						}
					} catch (IOException e) {
						Log.e(TAG, "shutdown", e);
					}
					try {
						if (socket != null) {
							socket.close();
						}
					} catch (IOException e) {
						Log.e(TAG, "shutdown", e);
					}
				}
			}
		}).start();
	}

	/** Sends a request, reads the reply: its headers by lower-case name and its body under "". */
	private Map<String, String> request(String method, String uri, String headers) throws IOException {
		String text = method + " " + uri + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers
				+ (session != null ? "Session: " + session + "\r\n" : "") + "User-Agent: " + TAG + "\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(text.getBytes("ISO-8859-1"));
		out.flush();
		String status = in.readLine();
		// Any reply other than 200, or a closed connection (null), ends the caller's sequence with
		// an IOException.
		if (status == null || !status.startsWith("RTSP/1.0 200")) {
			throw new IOException(method + ": " + status);
		}
		Map<String, String> reply = new HashMap<String, String>();
		// Headers are read up to the blank line; lower-casing the names lets lookups such as
		// "transport" and "content-length" match any case the camera uses.
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			int colon = line.indexOf(':');
			reply.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		char[] body = new char[reply.containsKey("content-length") ? Integer.parseInt(reply.get("content-length")) : 0];
		// read may return fewer chars than asked, so the loop continues until the whole body has
		// arrived.
		for (int n = 0; n < body.length; ) {
			int r = in.read(body, n, body.length - n);
			if (r < 0) {
				throw new IOException(method + ": short body");
			}
			n += r;
		}
		reply.put("", new String(body));
		if (reply.containsKey("session")) {
			session = reply.get("session").split(";")[0];
		}
		return reply;
	}
}
