/*
 * Reads and drives MyPagerTitleStrip on the main screen. shown checks the current title's text,
 * that it lies inside the strip and that it is tall enough for one line. pick clicks the
 * neighbouring title with that text, saves screenshots while the pager scrolls, then checks that
 * the title is current.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ion.ioncamera.R;
import com.melraren.widget.MyPagerTitleStrip;

import java.io.File;

/** The capture page's mode titles (RECORD, PHOTO, TIME-LAPSE) in the strip over its pages. */
public class Modes {

    /** The current mode's name, whole under its pointer, inside the strip. */
    public static void shown(Activity main, String title) {
        MyPagerTitleStrip strip = main.findViewById(R.id.pagertitle);
        TextView current = strip.getCurrText();
        assertEquals(title, current.getText().toString());
        // The height test needs at least the top padding plus one line, so a title the strip
        // squeezes fails even when its text is right.
        assertTrue(title + " under its pointer", current.getTop() >= 0 && current.getBottom() <= strip.getHeight()
                && current.getHeight() >= current.getCompoundPaddingTop() + current.getLineHeight());
    }

    /** Clicks the mode title beside the current one, as the screen draws its frames, until it is current. */
    public static void pick(Activity main, String title, File frame) throws Exception {
        MyPagerTitleStrip strip = main.findViewById(R.id.pagertitle);
        TextView next = strip.getNextText().getText().toString().equals(title) ? strip.getNextText() : strip.getPrevText();
        assertEquals(title, next.getText().toString());
        next.performClick();
        for (int i = 0; i < 3; i++) { // the pager scrolls to the page
            Phone.run(300);
            Phone.screenshot(main, frame);
        }
        Phone.run(300);
        shown(main, title);
    }
}
