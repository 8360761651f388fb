/*
 * Checks how URLEntry handles the stored url|name form. The URL and the name are split at the bar,
 * and toString shows the name or else the bare URL. getValue gives back the stored string, and
 * entries are equal only when both URL and name match.
 */
package com.alvetia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class URLEntryTest {

    static final String URL = "http://10.0.0.1:8080/webvisu.htm";
    static final String OTHER = "http://10.0.0.2:8080/webvisu.htm";

    @Test
    public void urlEntryStoredFormAndDisplay() {
        URLEntry named = new URLEntry(URL + "|Hall");
        assertEquals(URL, named.getUrl());
        assertEquals("Hall", named.getName());
        assertEquals("Hall", named.toString());
        assertEquals(URL + "|Hall", named.getValue());

        URLEntry bare = new URLEntry(URL);
        assertEquals("", bare.getName());
        assertEquals(URL, bare.toString());
        assertEquals(URL, bare.getValue());

        assertEquals(named, new URLEntry(URL + "|Hall"));
        assertFalse(named.equals(bare));
        assertFalse(named.equals(new URLEntry(OTHER + "|Hall")));
    }
}
