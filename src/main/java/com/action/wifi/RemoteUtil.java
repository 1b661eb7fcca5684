/*
 * Builds fixed-size command records and converts values for them. int2ByteArray turns an int into
 * a four-byte little-endian word. The set_* builders copy four-byte arrays like that into fixed
 * slots of a 16-byte record, most after a leading word whose first byte holds a fixed code.
 * bytes2HexString renders any byte array as two-digit hex strings. The constant digit table is the
 * only shared data and no method keeps state, so calls can come in any order.
 */
package com.action.wifi;

public class RemoteUtil {
    /**
     * Upper-case hex digits indexed by nibble value 0 to 15, used by int2ByteArray to spell out
     * its input.
     */
    private static final char[] digits = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Input a int format value , and return a 4 length byte[] in little-endian order
     * 
     * @param value
     * @param length
     *            number of hex digits to convert
     */
    public byte[] int2ByteArray(int value, int length) {
        // Byte 0 receives the least significant byte, which makes the output little-endian.
        byte[] cmdline = new byte[4];
        // Digits are written from the right end of this buffer. length must be at least the number
        // of hex digits in value, or the pre-decremented index drops below zero and throws
        // ArrayIndexOutOfBoundsException.
        char[] result = new char[length];

        StringBuffer sb = new StringBuffer();
        String cmdLineString = "";

        // A do-while lets value 0 still yield one digit, '0'. The unsigned shift lets negative
        // values finish after eight digits rather than refilling with sign bits.
        do {
            result[--length] = digits[value & 15];
            value >>>= 4;
        } while (value != 0);

        // Only the digits actually produced are copied, starting at the final length index, so sb
        // holds 1 to 8 digits whatever length was passed.
        for (int i = length; i < result.length; i++)
            sb.append(result[i]);

        int sbLength = sb.length();

        // Left-pads to exactly eight digits. Example: 0x1234 gives sb "1234", padding 4 and
        // "00001234".
        if (sbLength <= 8) {
            int padding = 8 - sbLength;
            switch (padding) {
            case 7:
                cmdLineString = "0000000" + sb.toString();
                break;
            case 6:
                cmdLineString = "000000" + sb.toString();
                break;
            case 5:
                cmdLineString = "00000" + sb.toString();
                break;
            case 4:
                cmdLineString = "0000" + sb.toString();
                break;
            case 3:
                cmdLineString = "000" + sb.toString();
                break;
            case 2:
                cmdLineString = "00" + sb.toString();
                break;
            case 1:
                cmdLineString = "0" + sb.toString();
                break;
            case 0:
                cmdLineString = sb.toString();
                break;
            }
        }

        if (!cmdLineString.equals("")) {
            // Each pair parses to 0..255 and is narrowed to a byte, so pairs 80 to ff become
            // negative bytes. Pairs go high to low into indices 3 to 0, so "00001234" yields
            // {0x34, 0x12, 0x00, 0x00}.
            cmdline[3] = (byte) Integer
                    .parseInt(cmdLineString.substring(0, 2), 16);
            cmdline[2] = (byte) Integer.parseInt(cmdLineString.substring(2, 4),
                    16);
            cmdline[1] = (byte) Integer.parseInt(cmdLineString.substring(4, 6),
                    16);
            cmdline[0] = (byte) Integer.parseInt(cmdLineString.substring(6, 8),
                    16);
        }

        return cmdline;
    }

    /**
     * Code 0x10, then the dat, timeOut and bAutoIrqDisable words. Only indices 0 to 3 of each
     * array are read, so each must hold at least four bytes, as int2ByteArray output does; shorter
     * arrays throw ArrayIndexOutOfBoundsException.
     */
    public byte[] set_rw_func(byte[] dat, byte[] timeOut, byte[] bAutoIrqDisable) {
        byte[] cmdline = new byte[] { (byte) 0x10, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, dat[0], dat[1], dat[2], dat[3], timeOut[0],
                timeOut[1], timeOut[2], timeOut[3], bAutoIrqDisable[0],
                bAutoIrqDisable[1], bAutoIrqDisable[2], bAutoIrqDisable[3] };
        return cmdline;
    }

    /**
     * Same layout as set_rw_func with code 0x11; the data word is zero because no data array is
     * taken.
     */
    public byte[] set_ro_func(byte[] timeout, byte[] bAutoIrqDisable) {
        byte[] cmdline = new byte[] { (byte) 0x11, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, timeout[0], timeout[1], timeout[2], timeout[3],
                bAutoIrqDisable[0], bAutoIrqDisable[1], bAutoIrqDisable[2],
                bAutoIrqDisable[3] };
        return cmdline;
    }

    /**
     * Code 0x12, laid out exactly like set_rw_func.
     */
    public byte[] set_wo_func(byte[] dat, byte[] timeout, byte[] bAutoIrqDisable) {
        byte[] cmdline = new byte[] { (byte) 0x12, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, dat[0], dat[1], dat[2], dat[3], timeout[0],
                timeout[1], timeout[2], timeout[3], bAutoIrqDisable[0],
                bAutoIrqDisable[1], bAutoIrqDisable[2], bAutoIrqDisable[3] };
        return cmdline;
    }

    public byte[] set_ret_large_than(byte[] cmp, byte[] exit) {
        byte[] cmdline = new byte[] { (byte) 0x20, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0xff, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, exit[0], exit[1], exit[2], exit[3] };
        return cmdline;
    }

    public byte[] set_ret_less_than(byte[] cmp, byte[] exit) {
        byte[] cmdline = new byte[] { (byte) 0x22, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, exit[0], exit[1], exit[2], exit[3] };
        return cmdline;
    }

    /**
     * No code word is written here: all 16 bytes come from the four arguments in order, so cmp0
     * supplies the first word.
     */
    public byte[] set_ret_between(byte[] cmp0, byte[] cmp1, byte[] cmp2,
            byte[] exit) {
        byte[] cmdline = new byte[] { cmp0[0], cmp0[1], cmp0[2], cmp0[3],
                cmp1[0], cmp1[1], cmp1[2], cmp1[3], cmp2[0], cmp2[1], cmp2[2],
                cmp2[3], exit[0], exit[1], exit[2], exit[3] };
        return cmdline;
    }

    /**
     * Code 0x30; mask fills the second word. save sets the third word to 1 (true) or 0 (false) and
     * decides whether exit is copied. When save is true the last word is zero and exit is never
     * read, so it may be null.
     */
    public byte[] set_ret_logic_and(byte[] mask, boolean save, byte[] exit) {
        byte[] cmdline = new byte[16];
        cmdline[0] = (byte) 0x30;
        cmdline[1] = (byte) 0x00;
        cmdline[2] = (byte) 0x00;
        cmdline[3] = (byte) 0x00;
        cmdline[4] = mask[0];
        cmdline[5] = mask[1];
        cmdline[6] = mask[2];
        cmdline[7] = mask[3];

        if (save) {
            cmdline[8] = (byte) 0x01;
            cmdline[9] = (byte) 0x00;
            cmdline[10] = (byte) 0x00;
            cmdline[11] = (byte) 0x00;
        } else {
            cmdline[8] = (byte) 0x00;
            cmdline[9] = (byte) 0x00;
            cmdline[10] = (byte) 0x00;
            cmdline[11] = (byte) 0x00;
        }

        if (save) {
            cmdline[12] = (byte) 0x00;
            cmdline[13] = (byte) 0x00;
            cmdline[14] = (byte) 0x00;
            cmdline[15] = (byte) 0x00;
        } else {
            cmdline[12] = exit[0];
            cmdline[13] = exit[1];
            cmdline[14] = exit[2];
            cmdline[15] = exit[3];
        }

        return cmdline;
    }

    /**
     * Identical to set_ret_logic_and except for code 0x31.
     */
    public byte[] set_ret_logic_or(byte[] mask, boolean save, byte[] exit) {
        byte[] cmdline = new byte[16];
        cmdline[0] = (byte) 0x31;
        cmdline[1] = (byte) 0x00;
        cmdline[2] = (byte) 0x00;
        cmdline[3] = (byte) 0x00;
        cmdline[4] = mask[0];
        cmdline[5] = mask[1];
        cmdline[6] = mask[2];
        cmdline[7] = mask[3];

        if (save) {
            cmdline[8] = (byte) 0x01;
            cmdline[9] = (byte) 0x00;
            cmdline[10] = (byte) 0x00;
            cmdline[11] = (byte) 0x00;
        } else {
            cmdline[8] = (byte) 0x00;
            cmdline[9] = (byte) 0x00;
            cmdline[10] = (byte) 0x00;
            cmdline[11] = (byte) 0x00;
        }

        if (save) {
            cmdline[12] = (byte) 0x00;
            cmdline[13] = (byte) 0x00;
            cmdline[14] = (byte) 0x00;
            cmdline[15] = (byte) 0x00;
        } else {
            cmdline[12] = exit[0];
            cmdline[13] = exit[1];
            cmdline[14] = exit[2];
            cmdline[15] = exit[3];
        }

        return cmdline;
    }

    /**
     * Code 0x40 with the same dat, timeout and bAutoIrqDisable layout as set_rw_func.
     */
    public byte[] set_spi_loop_read(byte[] dat, byte[] timeout,
            byte[] bAutoIrqDisable) {
        byte[] cmdline = new byte[] { (byte) 0x40, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, dat[0], dat[1], dat[2], dat[3], timeout[0],
                timeout[1], timeout[2], timeout[3], bAutoIrqDisable[0],
                bAutoIrqDisable[1], bAutoIrqDisable[2], bAutoIrqDisable[3] };
        return cmdline;
    }

    /**
     * Code 0x50 carrying only delay, in the second word.
     */
    public byte[] set_ndelay(byte[] delay) {
        byte[] cmdline = new byte[] { (byte) 0x50, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, delay[0], delay[1], delay[2], delay[3],
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
        return cmdline;
    }

    /**
     * Every builder here returns exactly 16 bytes, so records joined together stay aligned on
     * 16-byte boundaries.
     */
    public byte[] set_cmd_line_end() {
        byte[] cmdline = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00 };
        return cmdline;
    }

    /**
     * One string per input byte, in the same order; an empty array gives an empty result.
     */
    public String[] bytes2HexString(byte[] b) {
        String[] receive = new String[b.length];

        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes "ff" rather than
            // "ffffffff". A single digit gets a leading zero, so 10 becomes "0a". Output is
            // lower-case, unlike the digits table.
            String hex = Integer.toHexString(b[i] & 0xFF);

            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            receive[i] = hex;
        }

        return receive;
    }

}
