/*
 * Checks that Utils.getMIMEType sorts file names into "image" or "video" by extension in either
 * letter case, and returns the empty string for any other extension.
 */
package com.melraren.ion.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void photosAndVideosAreToldApartByTheirExtension() {
        assertEquals("image", Utils.getMIMEType("HDR_20120526180530.JPG"));
        assertEquals("image", Utils.getMIMEType("photo.jpeg"));
        assertEquals("video", Utils.getMIMEType("MOV_0001.MP4"));
        assertEquals("video", Utils.getMIMEType("clip.mov"));
        assertEquals("", Utils.getMIMEType("burn.bin"));
    }
}
