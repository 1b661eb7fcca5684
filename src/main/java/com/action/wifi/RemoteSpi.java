/*
 * Builds command lines for a camera link and decodes the replies. Each builder places 16-byte
 * records from RemoteUtil helpers (command, wait, logic, compare, loop read, delay, end) at
 * multiples of 16. Its _ret parser usually requires the reply length to match the command line,
 * reads little-endian words at offset 12 of chosen records, and where it checks, treats -2 as
 * failure. Settings travel as 4-byte slots from ConvertSettingEx: ConvertSetting packs fifteen of
 * them, remote_spi_set_settings turns each slot into write and delay records, and
 * remote_spi_get_settings_ret decodes returned slots into Setting and Const.
 */
package com.action.wifi;

import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.Setting;
import com.melraren.ion.utils.WantSaveSetting;
import com.melraren.utils.CacheDataUtils;

import java.util.Calendar;

public class RemoteSpi {
    /**
     * Compare opcodes for set_ret_between. In this class only SPI_CMP_BETWEEN_N_N (video start and
     * stop) and SPI_CMP_BETWEEN_E_N (shot) are used, each as the first byte of a cmp0 array.
     */
    public static final int SPI_CMP_LARGE = 0x20;
    public static final int SPI_CMP_LARGE_EQUAL = 0x21;
    public static final int SPI_CMP_LESS = 0x22;
    public static final int SPI_CMP_LESS_EQUAL = 0x23;
    public static final int SPI_CMP_BETWEEN_N_N = 0x24;
    public static final int SPI_CMP_BETWEEN_N_E = 0x25;
    public static final int SPI_CMP_BETWEEN_E_N = 0x26;
    public static final int SPI_CMP_BETWEEN_E_E = 0x27;
    public final int SPI_LOGIC_AND = 0x30;
    public final int SPI_LOGIC_OR = 0x31;
    public final int SPI_LOOP_READ = 0x40;
    public final int SPI_N_DELAY = 0x50;
    public static final int SPI_FUNCTION_WR = 0x10;
    public static final int SPI_FUNCTION_RO = 0x11;
    public static final int SPI_FUNCTION_WO = 0x12;
    /**
     * Command codes. Each builder puts one in byte 2 of the four-byte word {0, 0, code, 0x5a} that
     * it passes to set_rw_func.
     */
    public static final int REMOTE_IOCTRL_SHOT = 0x81;
    public static final int REMOTE_IOCTRL_BATTERY = 0x3f;
    public static final int REMOTE_IOCTRL_UVC = 0x43;
    public static final int REMOTE_IOCTRL_UDISK = 0x44;
    public static final int REMOTE_IOCTRL_DEBUG = 0x85;
    public static final int REMOTE_IOCTRL_VIDEO_STAR = 0x82;
    public static final int REMOTE_IOCTRL_VIDEO_STOP = 0x83;
    public static final int REMOTE_IOCTRL_GET_SETTINGS = 0xa1;
    public static final int REMOTE_IOCTRL_SET_SETTINGS = 0xa2;
    public static final int REMOTE_IOCTRL_UPDATE_FW = 0xa3;
    public static final int REMOTE_IOCTRL_RESTART = 0xa5;
    /**
     * Setting ids. On write, each id sits in byte 2 of a ConvertSettingEx slot. On read, it is
     * matched against the little-endian value of bytes 14-15 of a reply record. The date and time
     * ids are only written, never matched when parsing.
     */
    public static final int SETTING_PHOTO_RESOLUTIONS = 0x90;
    public static final int SETTING_PHOTO_MODE = 0x91;
    public static final int SETTING_FHD_RESOLUTION = 0x92;
    public static final int SETTING_HD_RESOLUTION = 0x93;
    public static final int SETTING_TV_TYPE = 0x94;
    public static final int SETTING_AUTO_POWER = 0x95;
    public static final int SETTING_FREQUENCY = 0x96;
    public static final int SETTING_DAY = 0x97;
    public static final int SETTING_MONTH = 0x98;
    public static final int SETTING_YEAR = 0x99;
    public static final int SETTING_HOUR = 0x9a;
    public static final int SETTING_MINUTE = 0x9b;
    public static final int SETTING_SECOND = 0x9c;
    public static final int SETTING_AUTO_ROTATE = 0x9d;
    public static final int SETTING_LANGUAGE = 0x9e;
    public static final int SETTING_VERSION = 0x9f;
    public static final int SETTING_FORMAT = 0xa0;
    /**
     * These three ids are only decoded by remote_spi_get_settings_ret; ConvertSetting never packs
     * them.
     */
    public static final int CAMERA_TYPE = 0xa4;
    public static final int SENSITIVITY = 0x71;
    public static final int VIDEO_LENGHT = 0x70;
    /**
     * These arrays are final, but their contents can still be changed. Every builder that uses
     * them reads their current bytes, so writing into one alters every later command line built
     * from it.
     */
    public static final byte[] zero = new byte[4];
    public static final byte[] one = new byte[4];
    public static final byte[] mask = new byte[4];
    public static final byte[] cmp1 = new byte[4];
    public static final byte[] cmp2 = new byte[4];

    static {
        // one carries 1 in its first byte. mask carries 0xff in its first two bytes, the same two
        // bytes (28 and 29) that the parsers read as a 16-bit result. cmp1 and cmp2 carry 0x80 and
        // 0x90, the bounds the parsers test with >= 0x80 and < 0x90.
        one[0] = 1;
        one[1] = 0;
        one[2] = 0;
        one[3] = 0;
        zero[0] = 0;
        zero[1] = 0;
        zero[2] = 0;
        zero[3] = 0;
        mask[0] = (byte) 0xff;
        mask[1] = (byte) 0xff;
        mask[2] = 0;
        mask[3] = 0;
        cmp1[0] = (byte) 0x80;
        cmp1[1] = 0;
        cmp1[2] = 0;
        cmp1[3] = 0;
        cmp2[0] = (byte) 0x90;
        cmp2[1] = 0;
        cmp2[2] = 0;
        cmp2[3] = 0;
    }


    /**
     * Produces the same 48 bytes as remote_spi_get_battery: a command record, a wait record and an
     * end record. The reply is meant for remote_spi_get_battery_ret, which accepts only 48 bytes.
     */
    public static byte[] getBatteryData() {
        byte[] line = new byte[3 * 16];
        RemoteUtil util = new RemoteUtil();
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_BATTERY, (byte) 0x5a};
        byte[] timeOut = new byte[]{0, 0, 0, 0};
        byte[] bAutoIrqDisable = new byte[]{0, 0, 0, 0};
        // The command record gets an all-zero timeout and flag word. Both arrays are reused for
        // the next record.
        line = copyByte(util.set_rw_func(dat, timeOut, bAutoIrqDisable), line, 0);
        timeOut = util.int2ByteArray(100000, 32);
        // The flag changes only after record 0 has been copied into line, so record 0 keeps a zero
        // flag while record 1 gets 1.
        bAutoIrqDisable[0] = 1;
        line = copyByte(util.set_ro_func(timeOut, bAutoIrqDisable), line, 16);
        // The end record fills the third 16-byte slot, which is why line is sized 3 * 16.
        line = copyByte(util.set_cmd_line_end(), line, 32);
        return line;
    }
    
    /**
     * @return command line that queries the 3C G model
     */
    public static byte[] get3CGModelData() {
        // Same three-record layout as the battery query; only byte 2 of the command word differs.
        // The reply is decoded by remote_spi_get_3cgmodel_ret.
        byte[] line = new byte[3 * 16];
        RemoteUtil util = new RemoteUtil();
        byte[] dat = new byte[]{0, 0, (byte) 0x49, (byte) 0x5a};
        byte[] timeOut = new byte[]{0, 0, 0, 0};
        byte[] bAutoIrqDisable = new byte[]{0, 0, 0, 0};
        line = copyByte(util.set_rw_func(dat, timeOut, bAutoIrqDisable), line, 0);
        timeOut = util.int2ByteArray(100000, 32);
        bAutoIrqDisable[0] = 1;
        line = copyByte(util.set_ro_func(timeOut, bAutoIrqDisable), line, 16);
        line = copyByte(util.set_cmd_line_end(), line, 32);
        return line;
    }

    /**
     * Copies resource into line in place, starting at position, and returns the same line, so
     * callers can chain calls. No bounds check is made: if position + resource.length exceeds
     * line.length, the loop throws ArrayIndexOutOfBoundsException after writing the bytes that
     * fit.
     */
    public static byte[] copyByte(byte[] resource, byte[] line, int position) {
        int length = resource.length;
        for (int i = 0; i < length; i++) {
            line[position + i] = resource[i];
        }
        return line;
    }

    /**
     * 获取电池信息
     */
    public static byte[] remote_spi_get_battery() {
        // Builds the same bytes as getBatteryData: a command record, a wait record with a 100000
        // timeout and flag 1, then an end record.
        byte[] line = new byte[3 * 16];
        RemoteUtil util = new RemoteUtil();
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_BATTERY, (byte) 0x5a};
        byte[] timeOut = new byte[]{0, 0, 0, 0};
        byte[] bAutoIrqDisable = new byte[]{0, 0, 0, 0};
        line = copyByte(util.set_rw_func(dat, timeOut, bAutoIrqDisable), line, 0);
        timeOut = util.int2ByteArray(100000, 32);
        bAutoIrqDisable[0] = 1;
        line = copyByte(util.set_ro_func(timeOut, bAutoIrqDisable), line, 16);
        line = copyByte(util.set_cmd_line_end(), line, 32);
        return line;
    }

    /**
     * Parses the battery level from the response into CacheDataUtils.battery.
     *
     * @param len
     * @param resource
     * @return true if the response had the expected length
     */
    public static boolean remote_spi_get_battery_ret(int len, byte[] resource) {
        // Succeeds only for a 48-byte reply, the size of the battery command line. Any other
        // length returns false and leaves CacheDataUtils.battery unchanged.
        boolean isGetPower = false;
        if (len == 48) {
            RemoteUtil util = new RemoteUtil();
            // Bytes 28-29 are the low half of the result word at offset 12 of record 1, the wait
            // record.
            byte[] line = new byte[]{resource[28], resource[29]};
            String[] hexString = util.bytes2HexString(line);
            // Little-endian: byte 29 is the high byte. For example, byte 28 = 0xa0 and byte 29 =
            // 0x03 give 0x3a0 = 928.
            int temp = Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            // The ranges are half-open and step down: (0x3b4, 0x400] gives 5, (0x396, 0x3b4] gives
            // 4, (0x36e, 0x396] gives 2 and (0x33c, 0x36e] gives 0. So 928 falls in the second
            // range and sets 4. Values outside all four ranges keep the previous level.
            if (temp > 0x3b4 && temp <= 0x400) {
                CacheDataUtils.battery = 5;
            } else if (temp > 0x396 && temp <= 0x3b4) {
                CacheDataUtils.battery = 4;
            } else if (temp > 0x36e && temp <= 0x396) {
                CacheDataUtils.battery = 2;
            } else if (temp > 0x33c && temp <= 0x36e) {
                CacheDataUtils.battery = 0;
            }
            // True means only that the length matched, even if the value fell outside every range.
            isGetPower = true;
        } else {
            isGetPower = false;
        }
        return isGetPower;
    }
    
    /**
     * Explanation for 3C G model.
     * @param len length of input stream
     * @param resource Stream of 3C G model
     * @return 0, 1 or 2 as reported by the camera
     */
    public static int remote_spi_get_3cgmodel_ret(int len, byte[] resource) {
        // Stays 0 unless a 48-byte reply has byte 29 equal to 1 or 2.
        int gModelType = 0;
        if (len == 48) {
            RemoteUtil util = new RemoteUtil();
            byte[] line = new byte[]{resource[28], resource[29]};
            String[] hexString = util.bytes2HexString(line);
            try {
                // The hex text is parsed without a radix, that is, as decimal. "01" and "02" give
                // 1 and 2. Any byte whose hex form contains a letter throws NumberFormatException,
                // which the empty catch absorbs, leaving 0.
                if (Integer.parseInt(hexString[1]) == 2) {
                    gModelType =  2;
                } else if (Integer.parseInt(hexString[1]) == 1) {
                    gModelType =  1;
                }
            } catch (Exception e) {
            }
        }
        return gModelType;
    }

    /**
     * video start
     */
    public static byte[] remote_spi_video_start() {
        // Five records: the start command, a wait with a 70000000 timeout, a logic-and with mask,
        // a between-compare against cmp1 and cmp2, and an end record. The 80-byte size is what
        // remote_spi_video_start_ret requires.
        byte[] line = new byte[5 * 16];
        RemoteUtil util = new RemoteUtil();
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_VIDEO_STAR, (byte) 0x5a};
        // The shared zero array serves as both the timeout and the flag of the command record.
        line = copyByte(util.set_rw_func(dat, zero, zero),
                line, 0);
        byte[] timeOut = util.int2ByteArray(70000000, 32);
        line = copyByte(util.set_ro_func(timeOut, zero), line, 16);
        // The logic-and and between records follow the wait record, so they act on its result. The
        // parser reads that same result from bytes 28-29.
        line = copyByte(util.set_ret_logic_and(mask, true, zero), line, 32);
        byte[] cmp0 = new byte[]{SPI_CMP_BETWEEN_N_N, 0, 0, 0};
        line = copyByte(util.set_ret_between(cmp0, cmp1, cmp2, one), line, 48);
        line = copyByte(util.set_cmd_line_end(), line, 64);
        return line;
    }

    /**
     * Returns -1 for a reply that is not 80 bytes, or when record 0 or record 1 carries -2. It
     * returns the 16-bit result when that lies in [0x80, 0x90), and 0 otherwise.
     */
    public static int remote_spi_video_start_ret(int len, byte[] resource) {
        int temp1 = -1;
        int temp5 = -1;
        int temp = -1;
        if (len == 80) {
            RemoteUtil util = new RemoteUtil();
            // dat1 is the word at offset 12 of record 0 (the command) and dat5 the word at offset
            // 12 of record 1 (the wait).
            byte[] dat1 = new byte[]{resource[12], resource[13], resource[14],
                    resource[15]};
            byte[] dat5 = new byte[]{resource[28], resource[29], resource[30],
                    resource[31]};
            String[] hexString = bytes2HexString(dat1);
            // The four hex pieces are reassembled into a signed int with byte 15 as the most
            // significant byte. Bytes fe ff ff ff therefore give 0xfffffffe, which is -2.
            temp1 = Integer.parseInt(hexString[3], 16) << 24
                    | Integer.parseInt(hexString[2], 16) << 16
                    | Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            hexString = bytes2HexString(dat5);
            temp5 = Integer.parseInt(hexString[3], 16) << 24
                    | Integer.parseInt(hexString[2], 16) << 16
                    | Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);

            // Only the low two bytes of record 1's word are kept for the range test.
            byte[] line = new byte[]{resource[28], resource[29]};
            hexString = util.bytes2HexString(line);
            temp = Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            // The failure check comes before the range check, so a -2 in either word overrides any
            // result code.
            if(temp5 == -2 || temp1 == -2 ) {
                temp = -1;
            } else if (temp >= 0x80 && temp < 0x90) {
                temp = temp;
            } else {
                temp = 0;
            }
        }
        return temp;
    }

    /**
     * video stop
     */
    public static byte[] remote_spi_video_stop() {
        // Same five-record shape as remote_spi_video_start; only the command code and the 30000000
        // wait timeout differ.
        byte[] line = new byte[5 * 16];
        RemoteUtil util = new RemoteUtil();
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_VIDEO_STOP, (byte) 0x5a};
        line = copyByte(util.set_rw_func(dat, zero, zero),
                line, 0);
        byte[] timeOut = util.int2ByteArray(30000000, 32);
        line = copyByte(util.set_ro_func(timeOut, zero), line, 16);
        line = copyByte(util.set_ret_logic_and(mask, true, zero), line, 32);
        byte[] cmp0 = new byte[]{SPI_CMP_BETWEEN_N_N, 0, 0, 0};
        line = copyByte(util.set_ret_between(cmp0, cmp1, cmp2, one), line, 48);
        line = copyByte(util.set_cmd_line_end(), line, 64);
        return line;
    }

    /**
     * Stop and start lines have the same length and record positions, so the start parser decodes
     * both.
     */
    public static int remote_spi_video_stop_ret(int len, byte[] resource) {
        return remote_spi_video_start_ret(len, resource);

    }

    /**
     * Builds the command line that reads all settings from the camera.
     */
    public static byte[] remote_spi_get_settings() {
        // Seven records: the get-settings command, a wait (500000, flag 1), a logic-and, a
        // greater-than and a less-than compare, a loop-read, and an end record. That is why
        // remote_spi_get_settings_ret wants at least 112 bytes and starts decoding at record 5.
        byte[] line = new byte[7 * 16];
        RemoteUtil util = new RemoteUtil();
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_GET_SETTINGS, (byte) 0x5a};
        byte[] timeOut = new byte[]{0, 0, 0, 0};
        byte[] bAutoIrqDisable = new byte[]{0, 0, 0, 0};
        line = copyByte(util.set_rw_func(dat, timeOut, bAutoIrqDisable), line, 0);
        timeOut = util.int2ByteArray(500000, 32);
        bAutoIrqDisable[0] = 1;
        line = copyByte(util.set_ro_func(timeOut, bAutoIrqDisable), line, 16);
        // This local mask hides the static one and keeps only its first byte set, unlike the
        // two-byte mask used by the video and shot lines.
        byte[] mask = new byte[]{(byte) 0xff, 0, 0, 0};
        byte[] exit = new byte[]{0, 0, 0, 0};
        line = copyByte(util.set_ret_logic_and(mask, true, exit), line, 32);
        // bAutoIrqDisable already holds 1 here, so both compare records and the loop-read record
        // carry flag 1.
        line = copyByte(util.set_ret_large_than(exit, bAutoIrqDisable), line, 48);
        line = copyByte(util.set_ret_less_than(exit, bAutoIrqDisable), line, 64);
        line = copyByte(util.set_spi_loop_read(exit, timeOut, bAutoIrqDisable), line, 80);
        line = copyByte(util.set_cmd_line_end(), line, 96);
        return line;
    }

    /**
     * Decodes the setting records that follow the command echo in a get-settings reply. It stores
     * each recognised id's value in Setting or Const. The returned int is -1 on every path, so
     * callers see the outcome only through those static fields.
     */
    public static int remote_spi_get_settings_ret(int len, byte[] resource) {
        int result = -1;
        RemoteUtil util = new RemoteUtil();
        // Bytes 12-15 and 28-31 are read before len is checked, so resource must hold at least 32
        // bytes even for a short reply.
        byte[] line = new byte[]{resource[28], resource[29]};
        String[] hexString = util.bytes2HexString(line);
        int i = Integer.parseInt(hexString[1], 16) << 8
                | Integer.parseInt(hexString[0], 16);
        byte[] zero1 = new byte[]{resource[12], resource[13], resource[14],
                resource[15]};
        hexString = bytes2HexString(zero1);
        int zero1int = Integer.parseInt(hexString[3], 16) << 24
                | Integer.parseInt(hexString[2], 16) << 16
                | Integer.parseInt(hexString[1], 16) << 8
                | Integer.parseInt(hexString[0], 16);
        byte[] zero2 = new byte[]{resource[28], resource[29], resource[30],
                resource[31]};
        hexString = bytes2HexString(zero2);
        int zero2int = Integer.parseInt(hexString[3], 16) << 24
                | Integer.parseInt(hexString[2], 16) << 16
                | Integer.parseInt(hexString[1], 16) << 8
                | Integer.parseInt(hexString[0], 16);
        byte[] linen = new byte[2];
        byte[] linem = new byte[2];
        // Decoding needs at least the seven records of the command line, and neither record 0's
        // nor record 1's word may be -2.
        if (len >= 112 && zero1int != -2 && zero2int != -2 && (i < 99 || i >= 1)) {
                // Record 5 is where the loop-read record sits in the command. Decoding starts
                // there and moves forward 16 bytes per setting.
                int blockStart = 16 * 5;
                int wordOffset = 12;
                int count = 0;
                // each 16-byte block carries one setting: value in bytes 12-13, id in bytes 14-15
                while (true) {
                    count++;
                    linen[0] = resource[blockStart + wordOffset];
                    linen[1] = resource[blockStart + wordOffset + 1];
                    linem[0] = resource[blockStart + wordOffset + 2];
                    linem[1] = resource[blockStart + wordOffset + 3];
                    String[] hexStringn = util.bytes2HexString(linen);
                    String[] hexStringm = util.bytes2HexString(linem);
                    int tempm = Integer.parseInt(hexStringm[1], 16) << 8
                            | Integer.parseInt(hexStringm[0], 16);
                    // tempn1 is byte 13 and tempn0 is byte 12. These are the param1 and param2
                    // positions that ConvertSettingEx uses when writing a slot.
                    int tempn1 = Integer.parseInt(hexStringn[1], 16);
                    int tempn0 = Integer.parseInt(hexStringn[0], 16);
                    System.out.println("tempm====" + tempm);
                    switch (tempm) {
    
                        case SETTING_PHOTO_RESOLUTIONS:
                            Setting.photo_resolution = tempn1;
                            System.out.println("photo_resolution=="
                                    + Setting.photo_resolution);
                            break;
                        case SETTING_PHOTO_MODE:
                            // This inverts the write mapping in ConvertSetting. A byte-13 value of
                            // 1 or 2 is taken directly. A value of 3 with byte 12 in 1..4 maps to
                            // modes 3..6; for example, byte 13 = 3 and byte 12 = 2 gives mode 4.
                            // Other pairs leave photo_mode unchanged.
                            if (tempn1 == 1 || tempn1 == 2) {
                                Setting.photo_mode = tempn1;
                            } else if (tempn1 == 3 && tempn0 > 0 && tempn0 < 5) {
                                Setting.photo_mode = tempn0 + 2;
                            }
                            System.out.println("photo_mode==" + Setting.photo_mode);
                            break;
                        case SETTING_FHD_RESOLUTION:
                            Setting.video_fhd_resolution = tempn1;
                            System.out
                                    .println("video_fhd_resolution=="
                                            + Setting.video_fhd_resolution);
                            break;
                        case SETTING_HD_RESOLUTION:
                            Setting.video_hd_resolution = tempn1;
                            System.out
                                    .println("video_hd_resolution=="
                                            + Setting.video_hd_resolution);
                            break;
                        case SETTING_TV_TYPE:
                            Setting.general_tv_type = tempn1;
                            System.out.println("general_tv_type=="
                                    + Setting.general_tv_type);
                            break;
                        case SETTING_AUTO_POWER:
                            Setting.auto_power_down = tempn1;
                            System.out.println("auto_power_down=="
                                    + Setting.auto_power_down);
                            break;
                        case SETTING_AUTO_ROTATE:
                            Setting.auto_rotate = tempn1;
                            System.out.println("auto_rotate=="
                                    + Setting.auto_rotate);
                            break;
                        case SETTING_LANGUAGE:
                            // The camera value is stored one lower, and ConvertSetting adds the
                            // one back. A reply of 3 sets language 2, which is written back as 3.
                            // Values of 9 or more, or a non-zero byte 12, are ignored.
                            if (tempn0 == 0 && tempn1 < 9) {
                                Setting.language = tempn1 - 1;
                            }
    
                            System.out.println("language==" + Setting.language);
                            break;
                        case SETTING_VERSION:
                            // Byte 13 is the high byte: byte 13 = 0x01 and byte 12 = 0x05 give
                            // 0x0105, which is 261.
                            Setting.version = (tempn1 << 8) + tempn0;
                            System.out.println("version==" + Setting.version);
                            break;
                        case CAMERA_TYPE:
                            // Only the four listed codes set Const.batteryName to a model name;
                            // any other code leaves it as it was.
                            int data = (tempn1 << 8) + tempn0;
                            switch (data) {
                                case 0x3A56:
                                    Const.batteryName = "iON Air Pro";
                                    break;
                                case 0x3A57:
                                    Const.batteryName = "iON Adventure";
                                    break;
                                case 0x3A58:
                                    Const.batteryName = "iON The Game";
                                    break;
                                case 0x3A59:
                                    Const.batteryName = "iON Air Pro2";
                                    break;
                            }
                            break;
                        case SENSITIVITY:
                            Setting.gsensor_sensitivity = tempn1;
                            System.out.println("gsensor_sensitivity=="
                                    + Setting.gsensor_sensitivity);
                            break;
                        case VIDEO_LENGHT:
                            Setting.video_length = tempn1;
                            System.out.println("video_length=="
                                    + Setting.video_length);
                            break;
                    }
                    // The loop decodes len / 16 - 6 records, covering records 5 through len / 16 -
                    // 2, so the final record is not decoded. A 112-byte reply gives one record
                    // (record 5); a 128-byte reply gives two (records 5 and 6).
                    if (count == len / 16 - 6) {
                        break;
                    }
                    blockStart = blockStart + 16;
                }
        }
        return result;

    }

    /**
     * Packs the current settings and clock through ConvertSetting, then frames them exactly as the
     * one-argument overload does.
     */
    public static byte[] remote_spi_set_settings() {
        RemoteUtil util = new RemoteUtil();
        byte[] line = ConvertSetting();
        int length = line.length;
        // Each 4-byte slot becomes a write record plus a delay record, 32 bytes per slot or 8 per
        // input byte, plus 16 bytes for the end record. Sixty slot bytes give 496.
        byte[] linedata = new byte[length * 8 + 16];
        byte[] bAutoIrqDisable = new byte[]{1, 0, 0, 0};
        byte[] timeOut = util.int2ByteArray(1000000, 32);
        byte[] timeOut1 = util.int2ByteArray(20000, 32);
        byte[] dat = new byte[4];
        int j = 0;
        int i = 0;
        // The loop header's i++ plus the i = i + 3 inside advance i by 4 per pass, so each pass
        // takes one slot. For 60 bytes, i runs 0, 4, ..., 56 (15 passes) and j runs 0, 2, ..., 28,
        // which fills offsets 0 through 479.
        for (; i < length - 1; i++) {
            dat[0] = line[i];
            dat[1] = line[i + 1];
            dat[2] = line[i + 2];
            dat[3] = line[i + 3];
            linedata = copyByte(util.set_wo_func(dat, timeOut, bAutoIrqDisable), linedata, j * 16);
            // The delay record, with the 20000 timeout, goes directly after each write record at
            // offset (j + 1) * 16.
            linedata = copyByte(util.set_ndelay(timeOut1), linedata, (j + 1) * 16);
            j = j + 2;
            i = i + 3;
        }
        // length * 8 is the first offset after the last delay record, so the end record closes the
        // line.
        linedata = copyByte(util.set_cmd_line_end(), linedata, length * 8);
        return linedata;
    }

    /**
     * @param line original line
     * @return new line
     */
    public static byte[] remote_spi_set_settings(byte[] line) {
        // line must be a multiple of 4 bytes long. With 6 bytes, the second pass starts at i = 4,
        // reads line[7] and throws ArrayIndexOutOfBoundsException. An empty or 1-byte line
        // produces only the end record.
        RemoteUtil util = new RemoteUtil();
        int length = line.length;
        byte[] linedata = new byte[length * 8 + 16];
        byte[] bAutoIrqDisable = new byte[]{1, 0, 0, 0};
        byte[] timeOut = util.int2ByteArray(1000000, 32);
        byte[] timeOut1 = util.int2ByteArray(20000, 32);
        byte[] dat = new byte[4];
        int j = 0;
        int i = 0;
        for (; i < length - 1; i++) {
            dat[0] = line[i];
            dat[1] = line[i + 1];
            dat[2] = line[i + 2];
            dat[3] = line[i + 3];
            linedata = copyByte(util.set_wo_func(dat, timeOut, bAutoIrqDisable), linedata, j * 16);
            linedata = copyByte(util.set_ndelay(timeOut1), linedata, (j + 1) * 16);
            j = j + 2;
            i = i + 3;
        }
        linedata = copyByte(util.set_cmd_line_end(), linedata, length * 8);
        return linedata;
    }

    /**
     * Checks the word at offset 12 of every record except the last. The first -2 returns -1 at
     * once. If none is -2, the result is 0; a reply of 17 to 31 bytes checks nothing and stays -1.
     */
    public static int remote_spi_set_settings_ret(int len, byte[] resource) {
        int result = -1;
        if (len > 16) {
            byte[] dat = new byte[4];
            // For a 496-byte reply, n is 30, so the words at offsets 12, 28, ..., 476 are checked
            // and the end record at 480 is skipped.
            int n = len / 16 - 1;
            for (int i = 0; i < n; i++) {
                dat[0] = resource[i * 16 + 12];
                dat[1] = resource[i * 16 + 13];
                dat[2] = resource[i * 16 + 14];
                dat[3] = resource[i * 16 + 15];
                String[] hexString = bytes2HexString(dat);
                if ((Integer.parseInt(hexString[3], 16) << 24
                        | Integer.parseInt(hexString[2], 16) << 16
                        | Integer.parseInt(hexString[1], 16) << 8 | Integer
                        .parseInt(hexString[0], 16)) == -2) {
                    return -1;
                }
                result = 0;
                System.out.println("i===" + i);
            }
        }
        return result;
    }

    /**
     * Packs a setting id and its two parameters into 4 bytes.
     *
     * @param id setting id
     * @param param1
     * @param param2
     * @return
     */
    public static byte[] ConvertSettingEx(int id, int param1, int param2) {
        // Each value is cast to byte, so only its low 8 bits survive. For example, id 0x91, param1
        // 3 and param2 2 give {2, 3, 0x91, 0}, the byte order remote_spi_get_settings_ret reads
        // back from bytes 12-15.
        byte[] dat = new byte[4];
        dat[3] = 0;
        dat[2] = (byte) id;
        dat[1] = (byte) param1;
        dat[0] = (byte) param2;
        return dat;
    }

    /**
     * Builds fifteen 4-byte slots, in a fixed order, from the static Setting fields and the device
     * clock. The result is meant for remote_spi_set_settings.
     */
    public static byte[] ConvertSetting() {
        Calendar c = Calendar.getInstance();// 创建的同时会进行初始时对象的默认的设定。
        // The year is sent as years since 1970 and cut to one byte by ConvertSettingEx.
        int year = c.get(Calendar.YEAR) - 1970;// 这里得到了时间数据的年，
        int month = c.get(Calendar.MONTH);// 月
        // The one taken off here is added back when the slot is written, so the camera receives
        // the plain day of the month.
        int day = c.get(Calendar.DAY_OF_MONTH) - 1;// 日
        int hour = c.get(Calendar.HOUR_OF_DAY);// 小时
        int min = c.get(Calendar.MINUTE);// 分钟
        int sec = c.get(Calendar.SECOND);// 秒

        // byte offset between two settings
        int slotSize = 4;
        // Fifteen settings of 4 bytes each fill exactly 60 bytes, with slot k at k * slotSize.
        // remote_spi_set_settings relies on the length being a multiple of 4.
        byte[] line = new byte[60];
        // Slot k starts at byte k * slotSize, and no two slots overlap.
        int param1 = SETTING_PHOTO_RESOLUTIONS;
        int param2 = Setting.photo_resolution;
        int param3 = 0;
        byte[] data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, 0);

        param1 = SETTING_PHOTO_MODE;
        // Modes 3..6 are sent as 3 in byte 1 with mode - 2 in byte 0; for example, mode 5 becomes
        // {3, 3, 0x91, 0}. A mode above 6 leaves slot 1 all zero.
        if (Setting.photo_mode <= 2) {
            param2 = Setting.photo_mode;
            param3 = 0;
            data = ConvertSettingEx(param1, param2, param3);
            line = copyByte(data, line, slotSize);
        } else if (Setting.photo_mode <= 6 && Setting.photo_mode > 2) {
            param2 = 3;
            param3 = Setting.photo_mode - 2;
            data = ConvertSettingEx(param1, param2, param3);
            line = copyByte(data, line, slotSize);
        }
        param1 = SETTING_FHD_RESOLUTION;
        param2 = Setting.video_fhd_resolution;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 2);

        param1 = SETTING_HD_RESOLUTION;
        param2 = Setting.video_hd_resolution;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 3);

        param1 = SETTING_TV_TYPE;
        param2 = Setting.general_tv_type;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 4);

        param1 = SETTING_AUTO_POWER;
        param2 = Setting.auto_power_down;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 5);

        param1 = SETTING_DAY;
        param2 = day + 1;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 6);

        param1 = SETTING_MONTH;
        // Calendar.MONTH counts from 0, so adding 1 sends the usual month number.
        param2 = month + 1;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 7);

        param1 = SETTING_YEAR;
        param2 = year;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 8);

        param1 = SETTING_HOUR;
        param2 = hour;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 9);

        param1 = SETTING_MINUTE;
        param2 = min;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 10);

        param1 = SETTING_SECOND;
        param2 = sec;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 11);

        param1 = SETTING_AUTO_ROTATE;
        param2 = Setting.auto_rotate;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 12);

        param1 = SETTING_LANGUAGE;
        // Adds back the one that remote_spi_get_settings_ret subtracted on read.
        param2 = Setting.language + 1;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 13);

        param1 = SETTING_VERSION;
        param2 = 0;
        // The version goes in as param2, so only its low byte reaches byte 0, and byte 1 is sent
        // as 0. A read version of 261 is therefore written back as 5.
        param3 = Setting.version;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 14);

        return line;
    }

    /**
     * @param value settings to send
     */
    public static byte[] ConvertSetting(WantSaveSetting value) {

        // byte offset between two settings
        int slotSize = 4;
        // Same slot layout as the no-argument overload. Here video, TV, power, date, time and
        // rotation values come from value, while photo resolution, photo mode, language and
        // version still come from Setting.
        byte[] line = new byte[60];
        int param1 = SETTING_PHOTO_RESOLUTIONS;
        int param2 = Setting.photo_resolution;
        int param3 = 0;
        byte[] data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, 0);

        param1 = SETTING_PHOTO_MODE;
        if (Setting.photo_mode <= 2) {
            param2 = Setting.photo_mode;
            param3 = 0;
            data = ConvertSettingEx(param1, param2, param3);
            line = copyByte(data, line, slotSize);
        } else if (Setting.photo_mode <= 6 && Setting.photo_mode > 2) {
            param2 = 3;
            param3 = Setting.photo_mode - 2;
            data = ConvertSettingEx(param1, param2, param3);
            line = copyByte(data, line, slotSize);
        }
        param1 = SETTING_FHD_RESOLUTION;
        param2 = value.video_fhd_resolution;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 2);

        param1 = SETTING_HD_RESOLUTION;
        param2 = value.video_hd_resolution;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 3);

        param1 = SETTING_TV_TYPE;
        param2 = value.general_tv_type;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 4);

        param1 = SETTING_AUTO_POWER;
        param2 = value.auto_power_down;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 5);

        param1 = SETTING_DAY;
        // As in the no-argument overload, value.day and value.month must be one below the values
        // to be sent.
        param2 = value.day + 1;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 6);

        param1 = SETTING_MONTH;
        param2 = value.month + 1;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 7);

        param1 = SETTING_YEAR;
        // Sent unchanged, whereas the no-argument overload subtracts 1970 before sending.
        param2 = value.year;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 8);

        param1 = SETTING_HOUR;
        param2 = value.hour;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 9);

        param1 = SETTING_MINUTE;
        param2 = value.min;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 10);

        param1 = SETTING_SECOND;
        param2 = value.sec;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 11);

        param1 = SETTING_AUTO_ROTATE;
        param2 = value.auto_rotate;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 12);

        param1 = SETTING_LANGUAGE;
        param2 = Setting.language + 1;
        param3 = 0;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 13);

        param1 = SETTING_VERSION;
        param2 = 0;
        param3 = Setting.version;
        data = ConvertSettingEx(param1, param2, param3);
        line = copyByte(data, line, slotSize * 14);

        return line;
    }

    /**
     * Two records: the command and the end. The matching parser counts a 32-byte reply as success
     * without reading its contents.
     */
    public static byte[] remote_spi_enter_uvc() {
        RemoteUtil util = new RemoteUtil();
        byte[] line = new byte[2 * 16];
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_UVC, (byte) 0x5a};
        line = copyByte(util.set_rw_func(dat, zero, zero), line, 0);
        line = copyByte(util.set_cmd_line_end(), line, 16);
        return line;
    }

    /**
     * 0 for a reply of exactly 32 bytes, the size of the command line, and -1 for any other
     * length.
     */
    public static int remote_spi_enter_uvc_ret(int len, byte[] resource) {
        int result = -1;
        if (len == 32) {
            result = 0;
        }
        return result;
    }

    /**
     * Same two-record form as the UVC line, with the disk-mode command code.
     */
    public static byte[] remote_spi_enter_udisk() {
        RemoteUtil util = new RemoteUtil();
        byte[] line = new byte[2 * 16];
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_UDISK, (byte) 0x5a};
        line = copyByte(util.set_rw_func(dat, zero, zero), line, 0);
        line = copyByte(util.set_cmd_line_end(), line, 16);
        return line;
    }

    public static int remote_spi_enter_udisk_ret(int len, byte[] resource) {
        int result = -1;
        if (len == 32) {
            result = 0;
        }
        return result;
    }

    /**
     * Same two-record form, carrying the firmware-update command code.
     */
    public static byte[] remote_spi_camera_fw_update() {
        RemoteUtil util = new RemoteUtil();
        byte[] line = new byte[2 * 16];
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_UPDATE_FW, (byte) 0x5a};
        line = copyByte(util.set_rw_func(dat, zero, zero), line, 0);
        line = copyByte(util.set_cmd_line_end(), line, 16);
        return line;
    }

    public static int remote_spi_camera_fw_update_ret(int len, byte[] resource) {
        int result = -1;
        if (len == 32) {
            result = 0;
        }
        return result;
    }

    /**
     * Same two-record form, carrying the restart command code.
     */
    public static byte[] remote_spi_camera_restart() {
        RemoteUtil util = new RemoteUtil();
        byte[] line = new byte[2 * 16];
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_RESTART, (byte) 0x5a};
        line = copyByte(util.set_rw_func(dat, zero, zero), line, 0);
        line = copyByte(util.set_cmd_line_end(), line, 16);
        return line;
    }

    public static int remote_spi_camera_restart_ret(int len, byte[] resource) {
        int result = -1;
        if (len == 32) {
            result = 0;
        }
        return result;
    }

    /**
     * Unlike the other builders, this is an instance method, so it needs a RemoteSpi object to
     * call.
     */
    public byte[] remote_spi_uvc_debug() {
        RemoteUtil util = new RemoteUtil();
        byte[] line = new byte[2 * 16];
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_DEBUG, (byte) 0x5a};
        line = copyByte(util.set_rw_func(dat, zero, zero), line, 0);
        line = copyByte(util.set_cmd_line_end(), line, 16);
        return line;
    }

    /**
     * shot
     */
    public static byte[] remote_spi_shot() {
        // Nine records: the shot command, then two stages of wait, logic-and and between-compare
        // (timeouts 50000000 and 80000000), then a final wait (20000000) and the end record. That
        // gives the 144 bytes that remote_spi_shot_ret requires.
        byte[] line = new byte[9 * 16];
        RemoteUtil util = new RemoteUtil();
        byte[] dat = new byte[]{0, 0, (byte) REMOTE_IOCTRL_SHOT, (byte) 0x5a};
        // Here the command record's flag word is one, not the zero used by the video lines.
        line = copyByte(util.set_rw_func(dat, zero, one), line, 0);
        byte[] timeOut = util.int2ByteArray(50000000, 32);
        line = copyByte(util.set_ro_func(timeOut, zero), line, 16);
        line = copyByte(util.set_ret_logic_and(mask, true, zero), line, 32);
        // SPI_CMP_BETWEEN_E_N replaces the N_N compare used by the video lines.
        byte[] cmp0 = new byte[]{SPI_CMP_BETWEEN_E_N, 0, 0, 0};
        line = copyByte(util.set_ret_between(cmp0, cmp1, cmp2, one), line, 48);
        // The second stage repeats the wait, mask and compare; its wait record lands at offset 64,
        // which the parser reads at offset 76.
        timeOut = util.int2ByteArray(80000000, 32);
        line = copyByte(util.set_ro_func(timeOut, zero), line, 64);
        line = copyByte(util.set_ret_logic_and(mask, true, zero), line, 80);
        cmp0 = new byte[]{SPI_CMP_BETWEEN_E_N, 0, 0, 0};
        line = copyByte(util.set_ret_between(cmp0, cmp1, cmp2, one), line, 96);
        // The final wait record at offset 112 is the one whose word the parser reads at offset
        // 124.
        timeOut = util.int2ByteArray(20000000, 32);
        line = copyByte(util.set_ro_func(timeOut, zero), line, 112);
        line = copyByte(util.set_cmd_line_end(), line, 128);
        return line;
    }

    /**
     * Builds the command line that reads the camera rotation.
     */
    public static byte[] remote_spi_rotate() {
        // Same three-record layout as the battery query, with command byte 0x4a. The reply goes to
        // remote_spi_get_rotate_ret.
        byte[] line = new byte[3 * 16];
        RemoteUtil util = new RemoteUtil();
        byte[] dat = new byte[]{0, 0, (byte) 0x4a, (byte) 0x5a};
        byte[] timeOut = new byte[]{0, 0, 0, 0};
        byte[] bAutoIrqDisable = new byte[]{0, 0, 0, 0};
        line = copyByte(util.set_rw_func(dat, timeOut, bAutoIrqDisable), line, 0);
        timeOut = util.int2ByteArray(100000, 32);
        bAutoIrqDisable[0] = 1;
        line = copyByte(util.set_ro_func(timeOut, bAutoIrqDisable), line, 16);
        line = copyByte(util.set_cmd_line_end(), line, 32);
        return line;
    }
    
    /**
     * @param len
     * @param resource
     * @return rotation in degrees: 0, 90, 180 or 270
     */
    public static int remote_spi_get_rotate_ret(int len, byte[] resource) {
        // Stays 0 unless a 48-byte reply matches one of the three byte pairs below.
        int rotate = 0;
        if (len == 48) {
            RemoteUtil util = new RemoteUtil();
            byte[] line = new byte[]{resource[28], resource[29]};
            String[] hexString = util.bytes2HexString(line);
            // The little-endian value of bytes 28-29 equals the degrees returned: 0x005a is 90,
            // 0x00b4 is 180 and 0x010e is 270. Any other pair, or any other reply length, returns
            // 0.
            if (hexString[1].equals("00") && hexString[0].equals("5a")) {
                rotate = 90;
            } else if (hexString[1].equals("00") && hexString[0].equals("b4")) {
                rotate = 180;
            } else if (hexString[1].equals("01") && hexString[0].equals("0e")) {
                rotate = 270;
            }
        }
        return rotate;
    }

    /**
     * Returns {flag, code}. The code is taken from the first wait record whose low 16 bits fall in
     * [0x80, 0x90). Flag 1 means the last wait record's value was used instead. A reply other than
     * 144 bytes gives {0, 0}.
     */
    public static int[] remote_spi_shot_ret(int len, byte[] resource) {
        int[] result = new int[2];
        if (len == 144) {
            // The four words are at offset 12 of records 0, 1, 4 and 7: the command record and the
            // three wait records.
            byte[] dat0 = new byte[]{resource[12], resource[13], resource[14],
                    resource[15]};
            byte[] dat1 = new byte[]{resource[28], resource[29], resource[30],
                    resource[31]};
            byte[] dat2 = new byte[]{resource[76], resource[77], resource[78],
                    resource[79]};
            byte[] dat3 = new byte[]{resource[124], resource[125],
                    resource[126], resource[127]};
            String[] hexString = bytes2HexString(dat0);
            int temp = Integer.parseInt(hexString[3], 16) << 24
                    | Integer.parseInt(hexString[2], 16) << 16
                    | Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            hexString = bytes2HexString(dat1);
            int temp1 = Integer.parseInt(hexString[3], 16) << 24
                    | Integer.parseInt(hexString[2], 16) << 16
                    | Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            // tempn1, tempn2 and tempn3 are the low 16 bits of each wait record's word, the part
            // the compare records test.
            int tempn1 = Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            hexString = bytes2HexString(dat2);
            int temp2 = Integer.parseInt(hexString[3], 16) << 24
                    | Integer.parseInt(hexString[2], 16) << 16
                    | Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            int tempn2 = Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            hexString = bytes2HexString(dat3);
            int temp3 = Integer.parseInt(hexString[3], 16) << 24
                    | Integer.parseInt(hexString[2], 16) << 16
                    | Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            int tempn3 = Integer.parseInt(hexString[1], 16) << 8
                    | Integer.parseInt(hexString[0], 16);
            // Checks run in record order. A -2 in the command or first wait word gives {0, 0}. The
            // first wait in range wins. Otherwise a -2 in a later wait stops the cascade with flag
            // 0.
            if (temp1 != -2 && temp != -2) {
                if (tempn1 >= 0x80 && tempn1 < 0x90) {
                    result[1] = tempn1;
                    result[0] = 0;
                } else {
                    if (temp2 == -2) {
                        result[0] = 0;
                    } else {
                        if (tempn2 >= 0x80 && tempn2 < 0x90) {
                            result[1] = tempn2;
                            result[0] = 0;
                        } else {
                            if (temp3 == -2) {
                                result[0] = 0;
                            } else {
                                // Only this branch sets flag 1, and it returns the last wait's low
                                // 16 bits without a range check; for example, 0x0005 gives {1, 5}.
                                result[1] = tempn3;
                                result[0] = 1;
                            }
                        }
                    }
                }
            } else {
                result[0] = 0;
            }
        }
        return result;
    }

    /**
     * Turns each byte into two lowercase hex digits, which the parsers turn back into 0..255 with
     * Integer.parseInt(..., 16).
     */
    private static String[] bytes2HexString(byte[] b) {
        String[] receive = new String[b.length];
        for (int i = 0; i < b.length; i++) {
            // The & 0xFF stops sign extension: byte -2 becomes "fe", not "fffffffe".
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            receive[i] = hex;
        }
        return receive;
    }
}
