/*
 * Tests the storage screen that lists an IonCamera's card, opened from the control screen. shoot
 * puts four files on the card across two days, open saves the camera and opens the screen, and
 * storage waits until the grid has an adapter. Items are read from the adapter by position, newest
 * day first, so the first two are today's photo and video in either order; video picks the one of
 * type 1. The tests cover listing, empty cards, selecting and downloading into downSnap, deleting,
 * and opening photos and videos.
 */
package com.melraren.ion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ion.ioncamera.R;
import com.melraren.StoragePhotoActivity;
import com.melraren.StorageVideoPlayActivity;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.utils.Keys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.IonCamera;
import host.Card;
import host.Phone;
import host.Saved;

/** The ION camera's card from the control screen's storage button: list, download, delete, open. */
@RunWith(RobolectricTestRunner.class)
public class IonStorageTest {
    private IonCamera camera;
    private IONStorageActivity storage;
    private GridView grid;
    private final File downSnap = new File(Environment.getExternalStorageDirectory(), "downSnap");

    @After
    public void off() {
        camera.stop();
    }

    /** Two photos yesterday, then a photo and a video today. */
    private void shoot() throws Exception {
        camera.takePhoto();
        camera.takePhoto();
        // Only the two files taken so far are moved back 86,400,000 ms, one day, so they fall on
        // yesterday.
        for (File f : camera.files()) {
            f.setLastModified(f.lastModified() - 86400000L);
        }
        camera.takePhoto();
        // Starting and then stopping a recording leaves one video on the card.
        camera.startRecording();
        camera.stopRecording();
    }

    private void open() throws Exception {
        Saved.ion(camera);
        storage();
    }

    /** The storage button on the control screen: the card listed over FTP. */
    private void storage() {
        Phone.find(R.id.action_status).performClick();
        storage = (IONStorageActivity) Phone.next();
        grid = storage.findViewById(R.id.asset_grid);
        // The card is listed over FTP, so the test polls up to 30 seconds for the adapter, then
        // runs 500 ms more.
        Phone.until("the card listed", 30000, () -> grid.getAdapter() != null);
        Phone.run(500);
        Card.thumbnailsShown();
    }

    private GridItem item(int position) {
        return (GridItem) grid.getAdapter().getItem(position);
    }

    private void click(int position) {
        Phone.tap(grid, position);
    }

    private int video() {
        // Items 0 and 1 are today's photo and video; type 1 marks the video, so index 1 is
        // returned when item 0 is the photo.
        return item(0).getType() == 1 ? 0 : 1;
    }

    @Test
    public void cardListedByDayAfterTheCameraSwitchedToStorage() throws Exception {
        camera = IonCamera.start(IonCamera.Family.NATIVE, "ION-CAM", "secret99");
        shoot();
        Saved.ion(camera);
        // Starting the stream moves the camera out of storage mode; opening storage must switch it
        // back.
        Phone.find(R.id.start_stream).performClick();
        Phone.until("live", 20000, () -> !IonCamera.MODE_STORAGE.equals(camera.getMode()));
        storage();
        assertEquals(IonCamera.MODE_STORAGE, camera.getMode());
        assertEquals(4, grid.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // Each listed name must match a file on the card, with a separator before it so a name
            // cannot match the tail of a longer one.
            assertTrue(camera.files().toString().contains(File.separator + item(i).getName()));
        }
        assertEquals(1, item(0).getType() + item(1).getType());
        assertEquals(item(0).getTime(), item(1).getTime());
        assertEquals(item(2).getTime(), item(3).getTime());
        // Yesterday's files were moved back 86,400,000 ms, so a gap of more than 80,000,000 ms
        // between items 1 and 2 shows a new day starts at item 2.
        assertTrue(item(1).getCompareDate().getTime() - item(2).getCompareDate().getTime() > 80000000L);
    }

    @Test
    public void emptyCardShowsAnEmptyGrid() throws Exception {
        camera = IonCamera.start(IonCamera.Family.ION3, "ION-CAM", "secret99");
        open();
        assertEquals(0, grid.getAdapter().getCount());
        // An empty card still gives an adapter, with no items, and the status shows CONNECTED.
        assertEquals("CONNECTED", ((TextView) storage.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void selectedFilesDownloadWithThumbnailsThenTheCameraAsksToDeleteThem() throws Exception {
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        shoot();
        // 24 more photos make 28 files, more than the grid lays out at once.
        for (int i = 0; i < 24; i++) {
            camera.takePhoto();
        }
        open();
        assertTrue(grid.getChildCount() < 28); // the rest has no thumbnail yet: it comes fresh over FTP
        storage.findViewById(R.id.select).performClick();
        click(0);
        click(2);
        // Selecting positions 0 and 2 gives a count of 2 in selected_size.
        assertEquals(storage.getString(R.string.selected_size, 2), ((TextView) storage.findViewById(R.id.info)).getText().toString());
        storage.findViewById(R.id.select_all).performClick();
        storage.findViewById(R.id.download).performClick();
        // The download ends with a question whose left_btn offers deleting; its arrival marks the
        // end.
        Phone.until("the delete question", 30000, () -> Phone.find(R.id.left_btn) != null);
        Phone.find(R.id.right_btn).performClick(); // keep them on the camera, and save them again
        storage.findViewById(R.id.select).performClick();
        storage.findViewById(R.id.select_all).performClick();
        storage.findViewById(R.id.download).performClick();
        // The watcher below records every progress text the message dialog shows during the second
        // download.
        List<String> progress = new ArrayList<>();
        ((TextView) Phone.find(R.id.message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        Phone.until("the delete question", 30000, () -> Phone.find(R.id.left_btn) != null);
        Phone.run(500);

        for (File f : camera.files()) {
            assertTrue(f.getName(), new File(downSnap, f.getName()).length() >= f.length()); // photos get their time
        }
        File video = new File(downSnap, item(video()).getName());
        // The video's thumbnail is stored under compare/, named by the hash code of its downSnap
        // path.
        assertTrue(new File(downSnap, "compare/" + video.getPath().hashCode()).length() > 0);
        assertTrue(progress.toString(), progress.stream().anyMatch(t -> t.matches("Saving \\d+ of 28 100%")));
        // The last text is save_status with 28 of 28 and a trailing " ...".
        assertEquals(storage.getString(R.string.save_status, 28, 28, " ..."), progress.get(progress.size() - 1));
    }

    @Test
    public void selectedFilesDeletedFromCameraAndGrid() throws Exception {
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        shoot();
        open();
        storage.findViewById(R.id.select).performClick();
        String name = item(1).getName();
        click(1);
        click(3);
        storage.findViewById(R.id.delete).performClick();
        // Real sleeps, not the phone clock: the card shrinks on the camera's side while the main
        // looper is not run.
        while (camera.files().size() > 2) {
            Thread.sleep(50);
        }
        Thread.sleep(1000);
        assertEquals(4, grid.getAdapter().getCount()); // the grid's list changes on the main thread only
        // Running the phone's clock lets the main thread apply the change, leaving two items.
        Phone.until("deleted", 10000, () -> grid.getAdapter().getCount() == 2);
        assertEquals(2, camera.files().size());
        assertFalse(camera.files().toString().contains(name));
    }

    @Test
    public void photoAndVideoOpenedSavedAndDeleted() throws Exception {
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        shoot();
        open();
        // Type 0 marks the photo among the first two items.
        int photo = item(0).getType() == 0 ? 0 : 1;
        String photoName = item(photo).getName();
        click(photo);
        StoragePhotoActivity viewer = (StoragePhotoActivity) Phone.next();
        Phone.until("the photo", 10000, () -> ((ImageView) viewer.findViewById(R.id.photo)).getDrawable() != null);
        viewer.findViewById(R.id.download).performClick();
        // The photo viewer's download is checked right after the click, without waiting.
        assertTrue(new File(downSnap, photoName).exists());
        viewer.findViewById(R.id.delete).performClick();
        Phone.until("the photo deleted", 10000, viewer::isFinishing);
        assertFalse(camera.files().toString().contains(photoName));
        Phone.back(viewer, storage);
        assertEquals(3, grid.getAdapter().getCount());

        String videoName = item(video()).getName();
        click(video());
        StorageVideoPlayActivity player = (StorageVideoPlayActivity) Phone.next();
        SeekBar seek = player.findViewById(R.id.btn_playing_progress);
        // A positive max on the seek bar shows the video has loaded.
        Phone.until("the video playing", 20000, () -> seek.getMax() > 0);
        player.findViewById(R.id.download).performClick();
        // The video download is polled, unlike the photo's.
        Phone.until("the video saved", 10000, () -> new File(downSnap, videoName).exists());
        player.findViewById(R.id.delete).performClick();
        Phone.until("the video deleted", 10000, player::isFinishing);
        assertFalse(camera.files().toString().contains(videoName));
        Phone.back(player, storage);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void aVideoGoneFromTheCardIsNotPlayed() throws Exception {
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        shoot();
        open();
        String name = item(video()).getName();
        // Removing the video from the card before the click makes its download fail.
        camera.files().stream().filter(f -> f.getName().equals(name)).forEach(File::delete);
        click(video());
        StorageVideoPlayActivity player = (StorageVideoPlayActivity) Phone.next();
        // The download dialog closing marks the download as given up; no cache file may remain,
        // and the video layout stays hidden.
        Phone.until("the download given up", 20000, () -> Phone.find(R.id.message) == null);
        assertFalse(new File(Keys.FileSourceCACHE, name).exists());
        assertFalse(player.findViewById(R.id.video_layout).isShown());
    }
}
