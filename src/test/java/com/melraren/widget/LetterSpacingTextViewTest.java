/*
 * Checks that LetterSpacingTextView spaces both text set before setLetterSpacing and text set
 * afterwards through the two-argument setText.
 */
package com.melraren.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LetterSpacingTextViewTest {

    @Test
    public void keepsItsTextWhenSpacingIsSetAndSpacesNewText() {
        LetterSpacingTextView title = new LetterSpacingTextView(RuntimeEnvironment.getApplication());
        title.setText("SNAP");
        title.setLetterSpacing(10);
        // One U+00A0 goes between each pair of letters and none at the ends, so the four letters
        // of "SNAP" give seven characters.
        assertEquals("S\u00A0N\u00A0A\u00A0P", title.getText().toString());
        title.setText("ION", null);
        assertEquals("I\u00A0O\u00A0N", title.getText().toString());
    }
}
