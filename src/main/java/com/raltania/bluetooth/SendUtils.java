/*
 * Sends a command over a Bluetooth GATT link as a framed JSON string and blocks until a JSON reply
 * arrives or a wait runs out. frameChunks turns a type code and parameters into JSON, prefixes its
 * hex byte length and a 0xff byte, appends a one-digit hex checksum, and cuts the result into
 * 20-byte pieces. sendMessage marks the link busy, writes each piece, and waits after each one for
 * the static bleResponse flag. It then polls the static responseValue buffer until the buffer
 * equals the frame that check rebuilds around its JSON. The two overloads differ only in taking
 * the link as an argument or from mGatt, and on their normal paths they clear the busy flag before
 * returning.
 */
package com.raltania.bluetooth;

import android.content.Context;
import android.widget.Toast;

import com.melraren.SnapCamApplication;
import com.ion.ioncamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SendUtils {

    public static boolean mConnected = false;
    /**
     * Link used by the four-argument sendMessage overload; when it is null, that overload shows
     * the connect prompt and returns null.
     */
    public static BleGatt mGatt;
    /**
     * Set to false before each chunk is written and then polled until true. Nothing in this class
     * sets it to true, so another thread must do so, or each chunk waits about 3 seconds and the
     * send gives up.
     */
    public static boolean bleResponse;
    /**
     * Replaced by an empty builder at the start of every send, which discards any earlier reply;
     * this class only reads it while waiting for the answer.
     */
    public static StringBuilder responseValue;

    /**
     * True while the chunks before the last are being written, and false from the moment the last
     * chunk is sent.
     */
    public static boolean sendCommand;
    public static Context context;
    /**
     * Takes the caller's isValue when the last chunk goes out, and is reset to false once the
     * reply wait ends.
     */
    public static boolean retValue;

    public static boolean ismConnected() {
        return mConnected;
    }

    public static void setmConnected(boolean mConnected) {
        SendUtils.mConnected = mConnected;
    }

    public static BleGatt getmGatt() {
        return mGatt;
    }

    public static void setmGatt(BleGatt mGatt) {
        SendUtils.mGatt = mGatt;
    }

    /**
     * Builds the JSON by hand: Integer values go in unquoted, every other value is quoted via its
     * toString, and keys follow the map's iteration order. For type 3 and {a=1} the builder holds
     * {"Type":3,"a":1,"} and the replace turns the trailing ,"} into }, giving {"Type":3,"a":1};
     * with null or empty params the result is {"Type":3}.
     */
    private static ArrayList<byte[]> frameChunks(int type, HashMap<String, Object> params) {
        String source = null;
        ArrayList<byte[]> list = new ArrayList<byte[]>();

        StringBuilder builder = new StringBuilder();
        builder.append("{\"Type\":" + type + "," + "\"");

        if (params != null) {
            Iterator<Map.Entry<String, Object>> iter = params.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                String key = entry.getKey();
                Object val = entry.getValue();
                if (val instanceof Integer) {
                    builder.append(key + "\":");
                    builder.append(val + ",\"");
                } else {
                    builder.append(key + "\":\"");
                    builder.append(val + "\",\"");
                }

            }
        }

        builder.append("}");
        source = builder.toString();
        source = source.replace(",\"}", "}");

        // The checksum is the low four bits of the sum of the signed bytes from getBytes, written
        // as one hex digit. The length prefix is the byte count in hex without padding, so
        // {"Type":3} (10 bytes) is sent as a, then the JSON, then the digit.
        int check = 0;
        for (byte b : source.getBytes()) {
            check = check + b;
        }
        String checksum = Integer.toHexString(check & 0xf);
        int len = source.getBytes().length;
        StringBuilder frame = new StringBuilder(Integer.toHexString(len));
        frame.append(source).append("").append(checksum);
        String send = frame.toString();

        byte[] bytes = send.getBytes();

        int packetLength = bytes.length;
        // One extra leading slot holds the 0xff start byte, so the wire packet is that byte
        // followed by the text frame.
        byte packet[] = new byte[packetLength + 1];
        System.arraycopy(bytes, 0, packet, 1, packetLength);
        packet[0] = (byte) 0xff;
        packetLength = packetLength + 1;

        // split the packet into chunks of at most 20 bytes
        int i = 0;
        // i is the end offset of the current chunk and j is its index; chunk j always starts at
        // j*20. For 45 bytes, i goes 20, 40, 60; at 60 offset becomes 20+(45-60)=5, giving chunks
        // of 20, 20 and 5 bytes. For exactly 40 bytes offset never shrinks, and two full chunks
        // result.
        int j = 0;
        int offset = 20;
        while (true) {
            if (i < packetLength) {
                i = i + offset;
                if (i > packetLength) {
                    offset = offset + (packetLength - i);
                }
            }
            byte[] chunk = new byte[offset];
            for (int k = 0; k < offset; k++) {
                chunk[k] = packet[j * 20 + k];
            }
            list.add(chunk);
            j++;
            if (i >= packetLength) {
                break;
            }
        }
        return list;
    }

    /**
     * Blocks the calling thread for up to about 3 seconds per chunk while waiting for bleResponse,
     * then for roughly overTime milliseconds while waiting for the reply. Returns the text from
     * the first { to the last } of the reply. Returns null if the link is missing or busy, a chunk
     * times out, no braces arrive, or an exception is caught.
     */
    public static String sendMessage(int type,
                                     HashMap<String, Object> params, int overTime, boolean isValue, BleGatt gatt) {
        try {
            String ret = null;
            int len = 0;
            if (gatt != null) {
                // isWork/setWork act as a busy flag, so a second send while one is in progress
                // only shows the wait message and returns null.
                if (!gatt.isWork()) {
                    gatt.setWork(true);
                } else {
                    Toast.makeText(
                            SnapCamApplication.getInstance().getBaseContext(),
                            SnapCamApplication
                                    .getInstance()
                                    .getApplicationContext().getResources().getString(R.string.wait), Toast.LENGTH_LONG).show();

                    return ret;
                }
            } else {
                Toast.makeText(SnapCamApplication.getInstance().getBaseContext(),
                        SnapCamApplication.getInstance().getApplicationContext().getResources().getString(R.string.ble_connect_prompt), Toast.LENGTH_LONG).show();
                return ret;
            }


            ArrayList<byte[]> list = frameChunks(type, params);

            len = list.size();

            responseValue = new StringBuilder();

            sendCommand = true;
            boolean timeout = false;

            for (int i = 0; i < len; i++) {
                bleResponse = false;
                gatt.send(list.get(i));
                // sendCommand is cleared and retValue is set only when the last chunk (or the sole
                // chunk) is sent.
                if (len == 1 || i == len - 1) {
                    sendCommand = false;
                    retValue = isValue;
                }
                // Allows 150 polls of 20 ms, about 3 seconds. An interrupted sleep continues
                // without counting, so interrupts extend the wait.
                int polls = 0;
                while (!bleResponse) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }

                    polls++;
                    if (polls > 150) {
                        timeout = true;
                        break;
                    }
                }

                if (timeout) {
                    break;
                }
            }
            // On a chunk timeout the busy flag is released here, because the finally block further
            // down is not reached on this path.
            bleResponse = false;
            if (timeout) {
                gatt.setWork(false);
                return ret;
            }
            // Reply wait: each pass sleeps 50 ms and stops after more than overTime/50 passes, so
            // overTime 3000 allows 61 passes. An overTime under 50 gives a limit of 0 and stops
            // after one pass.
            int polls = 0;


            while (true) {

                if (timeout) {
                    break;
                }
                String value = responseValue.toString();

                if (value.contains("")) {

                    int start = value.indexOf("{");
                    int end = value.lastIndexOf("}");

                    try {
                        System.out.println("value = " + value);
                        // Ends early once the whole buffer equals check() of the text between its
                        // first { and last }, meaning the 0xff head, hex length, JSON and checksum
                        // digit with nothing extra. While no brace has arrived, substring throws
                        // and the catch below just sleeps and counts.
                        String temp = value.substring(start, end + 1);
                        if (check(temp).equals(value)) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                        polls++;
                        if (polls > (overTime / 50)) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            continue;
                        }
                        polls++;
                        if (polls > (overTime / 50)) {
                            break;
                        }
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    polls++;
                    if (polls > (overTime / 50)) {
                        break;
                    }
                }
            }

            // The reply is cut from the live buffer rather than from value, so text that arrived
            // after the last comparison is included. With no { or } present, substring throws and
            // null is returned.
            retValue = false;
            try {
                ret = responseValue.substring(
                        responseValue.indexOf("{"),
                        responseValue.lastIndexOf("}") + 1);
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether the extraction returns or throws, releasing the busy flag set at
                // the start.
                gatt.setWork(false);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Follows the same sequence as the overload above, but on the static mGatt and without the
     * outer catch. Exceptions thrown before the reply extraction therefore reach the caller.
     */
    public static String sendMessage(int type, HashMap<String, Object> params, int overTime, boolean isValue) {
        String ret = null;
        int len = 0;
        if (mGatt != null) {
            if (!mGatt.isWork()) {
                mGatt.setWork(true);
            } else {
                Toast.makeText(
                        SnapCamApplication.getInstance().getBaseContext(),
                        SnapCamApplication
                                .getInstance()
                                .getApplicationContext().getResources().getString(R.string.wait), Toast.LENGTH_LONG).show();

                return ret;
            }
        } else {
            Toast.makeText(SnapCamApplication.getInstance().getBaseContext(),
                    SnapCamApplication.getInstance().getApplicationContext().getResources().getString(R.string.ble_connect_prompt), Toast.LENGTH_LONG).show();
            return ret;
        }
        ArrayList<byte[]> list = frameChunks(type, params);

        len = list.size();

        responseValue = new StringBuilder();
        sendCommand = true;
        boolean timeout = false;

        for (int i = 0; i < len; i++) {
            bleResponse = false;
            mGatt.send(list.get(i));
            if (len == 1 || i == len - 1) {
                sendCommand = false;
                retValue = isValue;
            }
            int polls = 0;
            while (!bleResponse) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }

                polls++;
                if (polls > 150) {
                    timeout = true;
                    break;
                }
            }

            if (timeout) {
                break;
            }
        }
        bleResponse = false;
        if (timeout) {
            mGatt.setWork(false);
            return ret;
        }
        int polls = 0;

        while (true) {

            if (timeout) {
                break;
            }
            String value = responseValue.toString();

            if (value.contains("")) {
                int start = value.indexOf("{");
                int end = value.lastIndexOf("}");

                try {
                    System.out.println("value = " + value);
                    String temp = value.substring(start, end + 1);
                    if (check(temp).equals(value)) {
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    polls++;
                    if (polls > (overTime / 50)) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        continue;
                    }
                    polls++;
                    if (polls > (overTime / 50)) {
                        break;
                    }
                }
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                polls++;
                if (polls > (overTime / 50)) {
                    break;
                }
            }
        }

        retValue = false;
        try {
            ret = responseValue.substring(
                    responseValue.indexOf("{"),
                    responseValue.lastIndexOf("}") + 1);
            return ret;
        } catch (Exception e) {
            return null;
        } finally {
            mGatt.setWork(false);
        }

    }

    /**
     * Rebuilds, for value, the frame shape that frameChunks sends: head byte 0xff turned into a
     * String with the platform charset, hex byte length, value, and one hex checksum digit from
     * the low four bits of the byte sum. sendMessage compares this result with the received buffer
     * to decide that the reply is complete.
     */
    public static String check(String value) {
        int sum = 0;
        for (byte b : value.getBytes()) {
            sum += b;
        }
        String checksum = Integer.toHexString(sum & 0xf);
        byte[] bytes = value.getBytes();
        int len = bytes.length;
        byte head = (byte) 0xff;
        StringBuilder builder = new StringBuilder(new String(new byte[]{head}))
                .append(Integer.toHexString(len));
        builder.append(value).append("").append(checksum);
        return builder.toString();
    }
}
