/*
 * Asserts that the UTF-8 bytes of a mixed-script text come back from a.bytesToString equal to the
 * original.
 */
package com.alterel.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ATest {

    @Test
    public void bytesToStringDecodesUtf8() {
        // The Chinese characters take three bytes each and é takes two, so a decode of one byte
        // per character would fail the comparison.
        String text = "应用迁移 é";
        assertEquals(text, a.bytesToString(text.getBytes(StandardCharsets.UTF_8)));
    }
}
