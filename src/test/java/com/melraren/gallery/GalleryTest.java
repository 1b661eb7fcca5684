/*
 * Tests the gallery of files the app saved to downSnap on external storage. Before each test the
 * app is launched and four JPEG-based files are written, with modification times spread over three
 * days. openGallery then waits until the grid lists all four, newest first. Helpers read item
 * names in grid order, pick a row of the type filter and click an item. With them, each test
 * checks sections, filtering, selection and deletion, the video player and the photo viewer
 * against these files.
 */
package com.melraren.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ion.ioncamera.R;
import com.melraren.GalleryVideoPlayActivity;
import com.melraren.SettingPortraitActivity;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.snapcam.widget.stickygridheaders.StickyGridAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import host.Phone;

/** The gallery of downloaded files: by day, filtered, selected and deleted, opened, shared. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000; the long literal keeps every time sum
     * built from it in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private SettingPortraitActivity main;
    private File dir;
    private GridView grid;
    /**
     * Truncated to a whole second, e.g. 12345 ms becomes 12000 ms, so the viewer's date text,
     * which shows seconds, matches a Date built from the same value.
     */
    private long now = System.currentTimeMillis() / 1000 * 1000;

    @Before
    public void start() throws Exception {
        Phone.up();
        Phone.launch();
        Phone.run(3000);
        main = (SettingPortraitActivity) Phone.next();
        dir = new File(Environment.getExternalStorageDirectory(), "downSnap");
        dir.mkdirs();
        // Newest first, the times give today.jpg, yesterday.jpg, yesterday.mp4 (one minute
        // earlier) and older.mp4, across three distinct days.
        put("today.jpg", 1, now);
        put("yesterday.jpg", 1, now - DAY);
        put("yesterday.mp4", 100, now - DAY - 60000);
        put("older.mp4", 100, now - 2 * DAY);
    }

    /** A 64x48 JPEG, frames times over (a video: the player's MJPEG, 25 frames a second). */
    private void put(String name, int frames, long time) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // One JPEG is encoded once and its bytes repeated; 100 frames at 25 a second make the
        // four-second video that the player test expects as 00:04.
        ImageIO.write(image, "jpg", jpeg);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < frames; i++) {
                out.write(jpeg.toByteArray());
            }
        }
        // Set after the stream closes, since writing to the file would move the time again.
        file.setLastModified(time);
    }

    private void openGallery() {
        main.findViewById(R.id.gallery_menu).performClick();
        Phone.run(100);
        grid = main.findViewById(R.id.asset_grid);
        // The grid is polled until it holds all four items, so later helpers never read a
        // half-filled grid.
        Phone.until("the gallery", 5000, () -> grid.getCount() == 4);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            names.append(((GridItem) grid.getItemAtPosition(i)).getName()).append(' ');
        }
        // trim drops the separator after the last name.
        return names.toString().trim();
    }

    /**
     * Rows as the tests use them: 0 shows all files, 1 photos only, 2 videos only.
     */
    private void filter(int row) {
        main.findViewById(R.id.status).performClick();
        ListView types = Phone.find(R.id.product_device_id);
        shadowOf(types).populateItems();
        Phone.tap(types, row);
    }

    private void tap(int position) {
        // The item's view is built from the adapter, and the position is passed as both position
        // and id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Phone.run(100);
    }

    @Test
    public void listsTheFilesByDayAndFiltersThem() {
        openGallery();
        assertEquals("today.jpg yesterday.jpg yesterday.mp4 older.mp4", names());
        StickyGridAdapter adapter = (StickyGridAdapter) grid.getAdapter();
        Set<Long> days = new HashSet<>();
        // Header ids are collected per item; the two files from yesterday share an id.
        for (int i = 0; i < 4; i++) {
            days.add(adapter.getHeaderId(i));
        }
        assertEquals(3, days.size()); // one section a day

        filter(1);
        // Filtering also renames the status button, here to PHOTO.
        assertEquals("PHOTO", ((TextView) main.findViewById(R.id.status)).getText().toString());
        assertEquals("today.jpg yesterday.jpg", names());
        filter(2);
        assertEquals("yesterday.mp4 older.mp4", names());
        filter(0);
        assertEquals(4, grid.getCount());
    }

    @Test
    public void selectedFilesAreDeletedAndSelectAllTakesEvery() {
        openGallery();
        TextView info = main.findViewById(R.id.info);
        TextView select = main.findViewById(R.id.select);
        select.performClick();
        main.findViewById(R.id.select_all).performClick();
        Phone.run(100);
        assertEquals("4 selected", info.getText().toString());
        select.performClick(); // cancel
        Phone.run(100);
        // Leaving selection mode clears the count back to 0.
        assertEquals("0 selected", info.getText().toString());

        select.performClick();
        Phone.run(100);
        // In selection mode a tap toggles instead of opening: positions 0 and 3 are today.jpg and
        // older.mp4.
        tap(0);
        tap(3);
        assertEquals("2 selected", info.getText().toString());
        main.findViewById(R.id.delete).performClick();
        // Deletion removes both files from disk and their items from the grid; the grid is polled
        // because it updates later.
        Phone.until("the grid follows", 5000, () -> grid.getCount() == 2);
        assertEquals("yesterday.jpg yesterday.mp4", names());
        assertFalse(new File(dir, "today.jpg").exists());
        assertFalse(new File(dir, "older.mp4").exists());
        assertTrue(new File(dir, "yesterday.jpg").exists());
    }

    @Test
    public void opensAVideoOrAPhotoSharesAndDeletes() {
        openGallery();
        // Position 3 is older.mp4, whose 100 frames give the 00:04 duration the poll waits for.
        tap(3);
        GalleryVideoPlayActivity video = (GalleryVideoPlayActivity) Phone.next();
        TextView duration = video.findViewById(R.id.tv_duration);
        TextView position = video.findViewById(R.id.tv_postion);
        Phone.until("the video plays", 5000, () -> "00:04".equals(duration.getText().toString()));
        ImageView button = video.findViewById(R.id.btn_play_pause);
        button.performClick();
        // The video counts as paused once the button's drawable comes from play_button.
        Phone.until("paused", 2000, () -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.play_button);
        SeekBar bar = video.findViewById(R.id.btn_playing_progress);
        // The tracking callbacks bracket setProgress the way a finger drag would; a progress of
        // 3000 is expected to show as 00:03 while paused.
        video.onStartTrackingTouch(bar);
        bar.setProgress(3000);
        video.onStopTrackingTouch(bar);
        Phone.run(1500);
        assertEquals("00:03", position.getText().toString());
        video.findViewById(R.id.title_bar_back).performClick();

        tap(1);
        GalleryVideoPlayActivity photo = (GalleryVideoPlayActivity) Phone.next();
        // Turning to landscape and back recreates the viewer twice; the photo must still be shown
        // afterwards.
        photo.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // the phone turned, and back
        Phone.turn(photo);
        photo.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Phone.turn(photo);
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.gallery)).getDrawable()).getBitmap();
        // A 64x48 photo scaled to any width keeps a 3:4 ratio, e.g. width 1080 gives height 810;
        // the tolerance of one pixel allows for rounding.
        assertEquals(shown.getWidth() * 3 / 4, shown.getHeight(), 1); // the 64x48 photo, screen wide
        File file = new File(dir, "yesterday.jpg");
        Date taken = new Date(now - DAY);
        // ymd_tv and hms_tv, joined by a space, must match the yyyy-MM-dd HH:mm:ss form of the
        // file's time.
        assertEquals(String.format("%tF %tT", taken, taken), ((TextView) photo.findViewById(R.id.ymd_tv)).getText()
                + " " + ((TextView) photo.findViewById(R.id.hms_tv)).getText());
        photo.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Share starts a chooser whose wrapped intent carries the file Uri as EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        photo.findViewById(R.id.delete).performClick();
        // Deleting from the viewer removes the file and finishes the viewer, and the grid behind
        // it drops to three.
        Phone.until("the grid follows", 5000, () -> grid.getCount() == 3);
        assertFalse(file.exists());
        assertTrue(photo.isFinishing());
    }
}
