/*
 * Exercises the storage screen reached from the control screen's storage button, with a SnapCamera
 * whose card is the temporary folder and a SnapWebServer serving it. shoot fills the card with two
 * photos moved back a day, then a photo and a recording. open restores the control screen, taps
 * storage, takes the SnapStorageActivity and waits until its grid has an adapter or a toast has
 * shown. item, video and click then read and tap grid positions. Downloads are checked in downSnap
 * under external storage, and each grid item's down status is compared with what is stored there.
 */
package com.melraren.snapcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ion.ioncamera.R;
import com.melraren.StoragePhotoActivity;
import com.melraren.StorageVideoPlayActivity;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.utils.CacheDataUtils;
import com.melraren.utils.Keys;
import com.raltania.wifi.WiFiConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import host.Card;
import host.Phone;
import host.Saved;
import host.SnapCamera;
import host.SnapWebServer;

/** The Snap camera's card from the control screen's storage button: list, download, delete, open. */
@RunWith(RobolectricTestRunner.class)
public class SnapStorageActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SnapCamera camera;
    private SnapWebServer server;
    private SnapStorageActivity storage;
    private GridView grid;
    /**
     * Downloads from the card are expected here, under the file name they have on the card.
     */
    private final File downSnap = new File(Environment.getExternalStorageDirectory(), "downSnap");

    @Before
    public void camera() throws Exception {
        camera = new SnapCamera("Snapb1c2", "00:1E:C0:4A:B1:C2", tmp.getRoot());
        server = SnapWebServer.start(camera);
        // These statics outlive a test, so they are reset before each one.
        WiFiConst.ssid = "";
        CacheDataUtils.useStorage = -1;
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Two photos yesterday, then a photo and a recording today. */
    private void shoot() throws Exception {
        camera.photo();
        camera.photo();
        for (File f : camera.folder().listFiles()) {
            // 86,400,000 ms is one day (24*60*60*1000), which moves the two photos taken so far to
            // the day before.
            f.setLastModified(f.lastModified() - 86400000L);
        }
        camera.photo();
        // The recording length of 1000 matches the seek maximum checked in
        // photoAndVideoOpenedSavedAndDeleted.
        camera.recording(1000);
    }

    /** The storage button on the control screen: the camera's WiFi is joined and the card listed. */
    private void open() throws Exception {
        Saved.snap(camera);
        Phone.find(R.id.action_status).performClick();
        // The assignment inside the condition keeps the latest Phone.next result, so the wait ends
        // on the first activity started.
        Phone.until("the card screen", 20000, () -> (storage = (SnapStorageActivity) Phone.next()) != null);
        grid = storage.findViewById(R.id.asset_grid);
        // A toast also ends the wait, because an empty card shows one instead of filling the grid.
        Phone.until("the card listed", 20000, () -> grid.getAdapter() != null || ShadowToast.getLatestToast() != null);
        Phone.run(500);
        Card.thumbnailsShown();
    }

    private GridItem item(int position) {
        return (GridItem) grid.getAdapter().getItem(position);
    }

    private int video() {
        // Type 1 marks the video; positions 0 and 1 are the two newest items, today's photo and
        // recording in either order.
        return item(0).getType() == 1 ? 0 : 1;
    }

    private void click(int position) {
        Phone.tap(grid, position);
    }

    @Test
    public void cardListedByDayNewestFirstWithDownloadedMarked() throws Exception {
        shoot();
        // The copy in downSnap gets an EXIF date formatted from the card file's own time with
        // SnapCamera.TIME_FORMAT, and only that file is then expected to be marked downloaded.
        String name = camera.folder().list()[0];
        File kept = new File(downSnap, name);
        downSnap.mkdirs();
        Files.copy(new File(camera.folder(), name).toPath(), kept.toPath());
        ExifInterface exif = new ExifInterface(kept.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat(SnapCamera.TIME_FORMAT)
                .format(new Date(new File(camera.folder(), name).lastModified())));
        exif.saveAttributes();
        open();

        assertEquals(4, grid.getAdapter().getCount());
        // Types 0 and 1 summing to 1 means positions 0 and 1 are one photo and one video.
        assertEquals(1, item(1).getType() + item(0).getType());
        // Equal times within each pair show grouping by day, and the gap of more than 80,000,000
        // ms between items 1 and 2 puts the older pair a day back (86,400,000 less the time spent
        // shooting).
        assertEquals(item(0).getTime(), item(1).getTime());
        assertEquals(item(2).getTime(), item(3).getTime());
        assertTrue(item(1).getCompareDate().getTime() - item(2).getCompareDate().getTime() > 80000000L);
        for (int i = 0; i < 4; i++) {
            // Down status is 1 only for the copied file and 0 for every other item.
            assertEquals(item(i).getName().equals(name) ? 1 : 0, item(i).getDownStatus());
        }
    }

    @Test
    public void selectedFilesDownloadThenTheCameraAsksToDeleteThem() throws Exception {
        shoot();
        open();
        storage.findViewById(R.id.select).performClick();
        // Two taps in select mode put the count 2 in the info line; select all then marks every
        // item before the download.
        click(0);
        click(2);
        assertEquals(storage.getString(R.string.selected_size, 2), ((TextView) storage.findViewById(R.id.info)).getText().toString());
        storage.findViewById(R.id.select_all).performClick();
        storage.findViewById(R.id.download).performClick();
        Phone.until("the delete question", 30000, () -> Phone.find(R.id.left_btn) != null);

        for (String name : camera.folder().list()) {
            // Every card file must arrive with content, not as an empty file.
            assertTrue(name, new File(downSnap, name).length() > 0);
        }
        File video = new File(downSnap, "VID_0004.MP4");
        // The video's compare picture is named by the hash code of its saved path, inside
        // downSnap/compare.
        Phone.until("the video's compare picture", 10000, () -> new File(downSnap, "compare/" + video.getPath().hashCode()).exists());
        assertEquals(storage.getString(R.string.delete_confirm), ((TextView) Phone.find(R.id.message)).getText().toString());
    }

    @Test
    public void aFileGoneFromTheCardIsNotSavedEmpty() throws Exception {
        shoot();
        open();
        int video = video();
        String name = item(video).getName();
        assertTrue(new File(camera.folder(), name).delete()); // deleted on the camera since the listing
        storage.findViewById(R.id.select).performClick();
        click(video);
        storage.findViewById(R.id.download).performClick();
        // Either the delete question or a hidden action bar ends the wait; the assertions below
        // must hold in both cases.
        Phone.until("the download ended", 10000, () -> Phone.find(R.id.left_btn) != null
                || storage.findViewById(R.id.action_layout).getVisibility() == View.GONE);

        // A file missing on the card must be neither saved nor marked downloaded.
        assertFalse(new File(downSnap, name).exists());
        assertEquals(0, item(video).getDownStatus());
    }

    @Test
    public void selectedFilesDeletedFromCameraAndGrid() throws Exception {
        shoot();
        open();
        storage.findViewById(R.id.select).performClick();
        String name = item(1).getName();
        click(1);
        storage.findViewById(R.id.delete).performClick();
        // The grid drops to three items, and the card keeps the other three files.
        Phone.until("deleted", 10000, () -> grid.getAdapter().getCount() == 3);
        assertFalse(new File(camera.folder(), name).exists());
        assertEquals(3, camera.folder().list().length);
    }

    @Test
    public void photoAndVideoOpenedSavedAndDeleted() throws Exception {
        shoot();
        open();
        // Type 0 marks a photo, so this picks whichever of the two newest items is today's photo.
        int photo = item(0).getType() == 0 ? 0 : 1;
        String photoName = item(photo).getName();
        click(photo);
        StoragePhotoActivity viewer = (StoragePhotoActivity) Phone.next();
        Phone.until("the photo", 10000, () -> ((android.widget.ImageView) viewer.findViewById(R.id.photo)).getDrawable() != null);
        viewer.findViewById(R.id.download).performClick();
        // This is asserted without a wait, so the save must finish within the click.
        assertTrue(new File(downSnap, photoName).exists());
        viewer.findViewById(R.id.delete).performClick();
        Phone.until("the photo deleted", 10000, viewer::isFinishing);
        assertFalse(new File(camera.folder(), photoName).exists());
        Phone.back(viewer, storage);
        assertEquals(3, grid.getAdapter().getCount());

        // With today's photo gone, position 0 holds the video, the newest remaining item.
        click(0);
        StorageVideoPlayActivity player = (StorageVideoPlayActivity) Phone.next();
        player.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // turned while it downloads, and back
        Phone.turn(player);
        player.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Phone.turn(player);
        // substring(11) drops the first 11 characters of the create time, leaving the part the
        // player shows in hms_tv.
        assertEquals(item(0).getCreateTime().substring(11), ((TextView) player.findViewById(R.id.hms_tv)).getText().toString());
        SeekBar seek = player.findViewById(R.id.btn_playing_progress);
        Phone.until("the video playing, 1 s long", 20000, () -> seek.getMax() == 1000);
        // The player is paused, then dragged to 500 through the start and stop callbacks; after
        // 600 ms of looper time the bar must still read 500.
        player.findViewById(R.id.btn_play_pause).performClick();
        seek.setProgress(500);
        player.onStartTrackingTouch(seek);
        player.onStopTrackingTouch(seek);
        Phone.run(600);
        assertEquals(500, seek.getProgress());
        player.findViewById(R.id.download).performClick();
        Phone.until("the video saved", 10000, () -> new File(downSnap, "VID_0004.MP4").exists());
        player.findViewById(R.id.delete).performClick();
        Phone.until("the video deleted", 10000, player::isFinishing);
        assertFalse(new File(camera.folder(), "VID_0004.MP4").exists());
        Phone.back(player, storage);
        // Two items remain, the photos from the day before.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void cardListedWhenTheDownloadFolderCannotBeRead() throws Exception {
        shoot();
        downSnap.getParentFile().mkdirs();
        Files.write(downSnap.toPath(), new byte[0]); // a file in the folder's place: no listing
        open();
        // All four items are listed even though downSnap cannot be listed.
        assertEquals(4, grid.getAdapter().getCount());
    }

    @Test
    public void aVideoThatDoesNotComeIsNotPlayed() throws Exception {
        shoot();
        open();
        int video = video();
        // The video would be cached here; neither failure may leave a file behind.
        File cached = new File(Keys.FileSourceCACHE, item(video).getName());
        new File(camera.folder(), item(video).getName()).delete(); // the camera answers 404
        // There are two rounds: first the card answers 404, then, after server.stop, nothing
        // answers; both must leave no cached file and a hidden video layout.
        for (int i = 0; i < 2; i++) {
            click(video);
            StorageVideoPlayActivity player = (StorageVideoPlayActivity) Phone.next();
            Phone.until("the download given up", 10000, () -> Phone.find(R.id.message) == null);
            assertFalse(cached.exists());
            assertFalse(player.findViewById(R.id.video_layout).isShown());
            Phone.back(player, storage);
            server.stop(); // then no answer at all
        }
    }

    @Test
    public void emptyCardSaysNoFile() throws Exception {
        // No shoot, so the card is empty and the screen reports that with a toast instead of a
        // grid.
        open();
        assertEquals(storage.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
    }
}
