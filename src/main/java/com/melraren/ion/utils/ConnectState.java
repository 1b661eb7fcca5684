/*
 * Opens an FTP session to the camera with fixed credentials. Through it, the class counts and
 * lists photos and videos under the card's DCIM folders, checks for an SD card, deletes files and
 * uploads a Wi-Fi firmware image from app resources. connectionIon must succeed before any method
 * that uses ftpClient, and closeConnectION ends the session. Listings go one level deep: each
 * subfolder of the given path is listed, and its files are counted or turned into GridItems.
 */
package com.melraren.ion.utils;

import android.content.Context;
import android.util.Log;

import com.melraren.snapcam.widget.stickygridheaders.GalleryScanner;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP access to the camera's storage.
 *
 */
public class ConnectState {
    /**
     * Set by connectionIon from the FTP wrapper or replaced through setFtpClient; every remote
     * operation uses it.
     */
    private FTPClient ftpClient;
    /**
     * This is read once at class initialisation, so a later change to the ion.camera.host property
     * is not picked up here.
     */
    public static String hostName = Const.ionHost();
    public static String userName = "root";
    public static String password = "root";

    public FTPClient getFtpClient() {
        return ftpClient;
    }

    public void setFtpClient(FTPClient ftpClient) {
        this.ftpClient = ftpClient;
    }

    /**
     * closeConnectION checks whether this is null to tell whether a session is open.
     */
    private FTP ftp;
    private ArrayList<FTPFile> list;
    private ArrayList<FTPFile> carList;

    /**
     * 连接ION
     *
     * @return true if the FTP connection was opened, else false.
     */
    public boolean connectionIon() {
        // The 5-second connect timeout is set before openConnect calls connect. Any failure,
        // including a rejected login, returns false.
        try {
            Log.e("hostName", hostName);
            Log.e("userName", userName);
            ftp = new FTP(hostName, userName, password);
            this.ftpClient = ftp.getFtpClient();
            ftpClient.setConnectTimeout(5000);
            //连接
            openConnect();
            list = new ArrayList<FTPFile>();
            carList = new ArrayList<FTPFile>();
            return true;
        } catch (Exception e) {
            System.out.println("");
            e.printStackTrace();
            return false;
        }
    }

    public boolean closeConnectION() {
        try {
            // If the first close throws, it is tried once more. An IOException from that retry
            // reaches the outer catch and returns false; otherwise true is returned.
            try {
                if (ftp != null) {
                    closeConnect();
                    this.ftp = null;

                }
            } catch (Exception e) {
                e.printStackTrace();
                if (ftp != null) {
                    closeConnect();
                    this.ftp = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Counts one level down: each subfolder adds its entry count, and plain files at the top level
     * are not counted; for example, subfolders with 3 and 5 entries give 8.
     */
    public int countCarFiles(String pathName) throws IOException {
        int fileNumber = 0;
        //获取文件
        FTPFile[] fileList = ftpClient.listFiles(pathName);
        //判断文件路径
        if ((fileList.length) == 0) {
            fileList = ftpClient.listFiles("/tmp/ftp/SDdisk/dcim");
            if (fileList.length > 0) {
                Const.FTP_CAR_FILE_PATH = "/tmp/ftp/SDdisk/dcim";
                pathName = Const.FTP_CAR_FILE_PATH;
            }
        }
        for (FTPFile f : fileList) {
            //判断是否为文件夹
            if (f.isDirectory()) {
                //获取文件夹名称
                String folderName = f.getName();
                //获取该文件夹中的文件
                FTPFile[] files = ftpClient.listFiles(pathName + "/" + folderName);
                if (files.length == 0) {
                    continue;
                }
                fileNumber += files.length;
            }
        }

        return fileNumber;
    }


    /**
     * This is the same one-level count as countCarFiles, but the fallback updates
     * Const.FTP_FILE_PATH instead.
     */
    public int countFiles(String pathName) throws IOException {
        int fileNumber = 0;
        //获取文件
        FTPFile[] fileList = ftpClient.listFiles(pathName);
        //判断文件路径
        if ((fileList.length) == 0) {
            fileList = ftpClient.listFiles("/tmp/ftp/SDdisk/dcim");
            if (fileList.length > 0) {
                Const.FTP_FILE_PATH = "/tmp/ftp/SDdisk/dcim";
                pathName = Const.FTP_FILE_PATH;
            }
        }
        for (FTPFile f : fileList) {
            //判断是否为文件夹
            if (f.isDirectory()) {
                //获取文件夹名称
                String folderName = f.getName();
                //获取该文件夹中的文件
                FTPFile[] files = ftpClient.listFiles(pathName + "/" + folderName);
                if (files.length == 0) {
                    continue;
                }
                fileNumber += files.length;
            }
        }

        return fileNumber;
    }

    /**
     * Returns true only when the first entry listed at that path under /tmp/ftp/SDdisk is at least
     * 2800 bytes; a listing error or an empty result gives false.
     */
    public boolean synWifiFW(String wifiPath) {
        FTPFile[] fileList = null;
        boolean flag=false;
        try {
            fileList = ftpClient.listFiles("/tmp/ftp/SDdisk/"+ wifiPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileList != null && fileList.length > 0) {
            if (fileList[0].getSize() >= 2800) {
                flag=true;
            }
        }
        return flag;
    }

    /**
     * 获取相机中的图片和视频文件
     *
     * @param pathName
     * @return
     * @throws IOException
     */
    public ArrayList<GridItem> listFiles(String pathName) throws IOException {
        //创建FTP  信息类
        ArrayList<GridItem> gridList = new ArrayList<GridItem>();
        //获取文件
        FTPFile[] fileList = ftpClient.listFiles(pathName);
        //判断文件路径
        if (fileList == null || (fileList.length) == 0) {
            // Unlike the counters, this fallback also covers a null listing and switches pathName
            // even when dcim is empty, without updating Const.
            fileList = ftpClient.listFiles("/tmp/ftp/SDdisk/dcim");
            pathName = "/tmp/ftp/SDdisk/dcim";
        }
        for (FTPFile f : fileList) {
            //判断是否为文件夹
            if (f.isDirectory()) {
                //获取文件夹名称
                String folderName = f.getName();
                //获取该文件夹中的文件
                FTPFile[] files = ftpClient.listFiles(pathName + "/" + folderName);
                if (files.length == 0) {
                    continue;
                }
                for (FTPFile tempFile : files) {
                    //获取文件名称
                    String fileName = tempFile.getName();
                    //文件类型
                    String type = Utils.getMIMEType(fileName);
                    // Only files that Utils.getMIMEType classes as image or video become items;
                    // other files are skipped.
                    if (type.equals("image") || type.equals("video")) {
                        Calendar time = tempFile.getTimestamp();
                        long timestamp = time.getTime().getTime();
                        long ftpFilesize = tempFile.getSize();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        Date imageTime = null;
                        try {
                            // The timestamp is formatted to yyyy-MM-dd and parsed back, which
                            // drops the time of day; a parse failure skips the file.
                            imageTime = format.parse(getDate(timestamp, "yyyy-MM-dd"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (imageTime != null) {
                            // The day label uses English month abbreviations whatever the device
                            // locale. The item URL reuses the FTP path over HTTP on the same host.
                            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy MMM dd", Locale.ENGLISH);
                            String imageTimeStr = dayFormat.format(imageTime);
                            //http://192.168.1.2/tmp/ftp/SDdisk/dcim/103115_064/HDR_20120526180530.jpg
                            //把获取到的文件绑定到GridItem类中
                            GridItem mGridItem = new GridItem("http://" + hostName + pathName + "/" + folderName + "/" + fileName, imageTimeStr, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp)), GalleryScanner.divideFileSize(ftpFilesize));
                            mGridItem.setName(fileName);
                            mGridItem.setFolderName(folderName);
                            if (type.equals("image")) {
                                // Type 0 marks an image and type 1 a video.
                                mGridItem.setType(0);
                            } else if (type.equals("video")) {
                                mGridItem.setType(1);
                            }
                            gridList.add(mGridItem);

                        } else {
                            continue;
                        }
                    }
                }
            }
        }

        return gridList;
    }


    /**
     * startup FTP service.
     *
     * @throws IOException
     */
    public void openConnect() throws IOException {
        // Commons Net applies the control encoding when connect is called, so it is set first.
        ftpClient.setControlEncoding("UTF-8");
        int reply;//应答码
        try {
            ftpClient.connect(hostName);
            reply = ftpClient.getReplyCode();
            // A negative greeting or login reply disconnects and throws. A socket timeout is also
            // rethrown as an IOException, so callers handle one exception type.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                throw new IOException("connect fail: " + reply);
            } else {
                ftpClient.login(userName, password);
                reply = ftpClient.getReplyCode();

                if (!FTPReply.isPositiveCompletion(reply)) {
                    ftpClient.disconnect();
                    throw new IOException("connect fail: " + reply);
                } else {
                    // The first word of the server's system type selects the directory-listing
                    // parser. Passive mode and binary transfers are set only after a successful
                    // login.
                    FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);
                    conf.setServerLanguageCode("");
                    ftpClient.configure(conf);
                    ftpClient.enterLocalPassiveMode();//设置被动模式
                    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);//设置传输方式为二进制
                    System.out.println("login");
                }
            }
        } catch (SocketTimeoutException e) {

            throw new IOException("SocketTimeoutException :" + e.getMessage());
        }
    }

    /**
     * shutdown FTP service.
     *
     * @throws IOException
     */
    public void closeConnect() throws IOException {
        // Does nothing without a connected client, so it can safely be called more than once.
        if (ftpClient != null && ftpClient.isConnected()) {
            ftpClient.logout();//退出账户
            ftpClient.disconnect();//断开连接
            System.out.println("logout");
        }
    }

    /**
     * 删除文件
     *
     * @return true if the file was deleted, else false.
     */
    public boolean deleteFile(String filename) {
        // Errors are printed and reported as false, the same result as a refused delete.
        try {
            return ftpClient.deleteFile(filename);
        } catch (Exception e) {
            System.out.println("deleteFile " + filename + "");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将时间戳转为字符串
     *
     * @param milliSeconds 毫秒级时间戳
     * @param dateFormat   要格式化的格式
     * @return
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Formats in the device's default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * @param context
     * @param filename 上传后的文件名
     * @param rawName  raw资源名
     * @return
     */
    public boolean uploadingWifiVersion(Context context, String filename, String rawName) {
        boolean flag = false;
        int hasOutput = 0;
        InputStream inputStream = null;
        FileOutputStream output = null;
        try {
            //获取packagename
            String packageName = context.getPackageName();
            //获取资源id  路径 资源类型 app包名
            int identifier = context.getResources().getIdentifier(rawName, "raw", packageName);
            //获取文件
            inputStream = context.getResources().openRawResource(identifier);
            Log.e("count", "" + inputStream.available() / 1.0);
            // The resource is stored under the given name in /tmp/ftp/SDdisk. Success is then
            // confirmed by listing the file back and requiring exactly 3581952 bytes. A failed
            // directory change, a failed store or another size leaves false.
            if (ftpClient.changeWorkingDirectory("/tmp/ftp/SDdisk")) {
                flag = ftpClient.storeFile(filename, inputStream);
                if (flag) {
                    FTPFile ftpFile = findUpdateWifiFile("/tmp/ftp/SDdisk/" + filename);
                    if (ftpFile != null) {
                        if (ftpFile.getSize() == 3581952) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else {
                        flag = false;
                    }
                }
            }
            //返回是否成功
            return flag;
        } catch (Exception e) {
            // Exceptions are printed, and the flag as last set is returned below.
            e.printStackTrace();
        } finally {
            // The raw-resource stream is closed on every path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (hasOutput != 0) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    public FTPFile findUpdateWifiFile(String wifiFile) throws IOException {
        // Returns the entry only when the listing has exactly one entry; zero or several entries
        // give null.
        FTPFile[] ftpFiles = ftpClient.listFiles(wifiFile);
        if (ftpFiles.length == 1) {
            return ftpFiles[0];
        }
        return null;
    }

    public boolean checkSDCard(String sdPath) throws IOException {
        // A card counts as present only when the listing holds an entry named exactly DCIM or
        // dcim.
        boolean sdFlag = false;
        FTPFile[] ftpFiles = ftpClient.listFiles(sdPath);
        if (ftpFiles != null) {
            for (FTPFile f : ftpFiles) {
                String name = f.getName();
                if (name.equals("DCIM") || name.equals("dcim")) {
                    return true;
                }
            }
        }

        return sdFlag;
    }
}
