/*
 * Runs FTP.downloadSingleFile end to end against an embedded Apache FtpServer. Before each test,
 * the setup writes 200000 seeded random bytes at the remote path inside a temporary home folder. A
 * fresh server is started before each test and stopped after it, so the two downloads never share
 * a server or a partial file. One test checks the copied bytes and the last progress report. The
 * other clears the download flag inside the first progress callback and checks that the transfer
 * ends there.
 */
package com.melraren.ion.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melraren.StorageVideoPlayActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** FTP.downloadSingleFile against an FTP server on a loopback address of its own, port 21 (as root). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FTPTest {
    /**
     * The listener binds this host and every FTP client here connects to it, so the two must stay
     * equal.
     */
    private static final String HOST = "127.0.0.6";
    /**
     * One absolute path serves two roles: the client asks for it, and the setup writes the file at
     * it resolved under the home folder, which is the user's FTP root.
     */
    private static final String REMOTE = "/tmp/ftp/SDdisk/DCIM/100MEDIA/MOV_0001.MP4";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private final byte[] video = new byte[200000];

    @Before
    public void startServer() throws Exception {
        File card = tmp.newFolder("root");
        File remote = new File(card, REMOTE);
        remote.getParentFile().mkdirs();
        // Seed 1 gives the same bytes on every run, and this same array is compared with what
        // arrives.
        new Random(1).nextBytes(video);
        Files.write(remote.toPath(), video);

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        // Built with no properties file; the root user saved below has the folder holding the file
        // as its home.
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser root = new BaseUser();
        root.setName("root");
        root.setPassword("root");
        root.setHomeDirectory(card.getPath());
        users.save(root);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadsTheWholeFileAndReportsProgress() throws Exception {
        File dir = tmp.newFolder("phone");
        final List<long[]> progress = new ArrayList<long[]>();
        new FTP(HOST, "root", "root").downloadSingleFile(REMOTE, dir.getPath() + "/", "a.mp4",
                new StorageVideoPlayActivity.DownLoadProgressListener() {
                    @Override
                    public void onDownLoadProgress(long downSize, long fileSize, File f) {
                        // Each report is kept as a {downloaded, total} pair; only the last is
                        // checked, and it must be {200000, 200000} once the whole file has
                        // arrived.
                        progress.add(new long[]{downSize, fileSize});
                    }
                });
        assertArrayEquals(video, Files.readAllBytes(new File(dir, "a.mp4").toPath()));
        assertArrayEquals(new long[]{video.length, video.length}, progress.get(progress.size() - 1));
    }

    @Test
    public void stopsWhenTheCallerSaysSo() throws Exception {
        File dir = tmp.newFolder("phone");
        final FTP ftp = new FTP(HOST, "root", "root");
        final int[] calls = {0};
        ftp.downloadSingleFile(REMOTE, dir.getPath() + "/", "a.mp4",
                new StorageVideoPlayActivity.DownLoadProgressListener() {
                    @Override
                    public void onDownLoadProgress(long downSize, long fileSize, File f) {
                        calls[0]++;
                        // Clearing the flag on the first report must end the loop: a second report
                        // would make calls 2, and a complete file would fail the length check.
                        ftp.setDownStatus(false);
                    }
                });
        assertEquals(1, calls[0]);
        assertTrue(new File(dir, "a.mp4").length() < video.length);
    }
}
