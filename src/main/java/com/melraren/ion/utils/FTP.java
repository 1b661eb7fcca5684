/*
 * Each call downloads one file from the camera: it connects, logs in, switches to passive binary
 * mode, lists the path to learn its size, then streams the file to disk in 8 KB blocks and reports
 * after each block. Every call opens and closes its own connection on the shared client.
 */
package com.melraren.ion.utils;

import com.melraren.StorageVideoPlayActivity;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** FTP to the ION camera's card (port 21). */
public class FTP {
    private final String hostName;
    private final String userName;
    private final String password;
    private final FTPClient ftpClient = new FTPClient();
    /**
     * Volatile so that a stop set from another thread is seen by the read loop. Nothing here sets
     * it back to true, so once stopped, this object reads nothing more.
     */
    private volatile boolean downStatus = true;

    public FTP(String hostName, String userName, String password) {
        this.hostName = hostName;
        this.userName = userName;
        this.password = password;
    }

    /** The client, not connected yet. */
    public FTPClient getFtpClient() {
        return ftpClient;
    }

    /** false stops a running download after its current block. */
    public void setDownStatus(boolean downStatus) {
        this.downStatus = downStatus;
    }

    /** Fetches remotePath into localDir + localName, telling the listener after each block. */
    public void downloadSingleFile(String remotePath, String localDir, String localName,
            StorageVideoPlayActivity.DownLoadProgressListener listener) throws Exception {
        ftpClient.setControlEncoding("UTF-8");
        ftpClient.setConnectTimeout(5000);
        ftpClient.connect(hostName);
        try {
            // A refused connection or login throws, and the outer finally still disconnects.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(userName, password)) {
                throw new IOException("FTP refused: " + ftpClient.getReplyString());
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            FTPFile[] remote = ftpClient.listFiles(remotePath);
            // The size comes from a one-entry listing; any other listing gives -1, which listeners
            // must treat as unknown.
            long fileSize = remote.length == 1 ? remote[0].getSize() : -1;
            // localDir is joined to the name as is, so it must end with a separator.
            File file = new File(localDir + localName);
            InputStream in = ftpClient.retrieveFileStream(remotePath);
            if (in == null) {
                throw new IOException("FTP RETR " + remotePath + ": " + ftpClient.getReplyString());
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                // A stop leaves the partial file on disk for the caller to remove.
                while (downStatus && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    listener.onDownLoadProgress(done, fileSize, file);
                }
            } finally {
                out.close();
                in.close();
            }
            // Only a transfer read to its end waits for the server's closing reply; after a stop
            // the connection is simply dropped in the finally.
            if (downStatus) {
                ftpClient.completePendingCommand();
            }
        } finally {
            ftpClient.disconnect();
        }
    }
}
