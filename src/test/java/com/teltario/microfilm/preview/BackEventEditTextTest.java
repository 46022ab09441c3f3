/*
 * Checks that BackEventEditText passes only the release of the back key to its listener, together
 * with the text in the field at that moment.
 */
package com.teltario.microfilm.preview;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The description field reports the back key that closes its keyboard, with the text typed so far. */
@RunWith(RobolectricTestRunner.class)
public class BackEventEditTextTest {

    @Test
    public void reportsTheReleasedBackKeyWithItsText() {
        BackEventEditText field = new BackEventEditText(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // Final so the anonymous listener can add to it; its size counts the reports.
        final List<String> reported = new ArrayList<>();
        field.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(BackEventEditText ctrl, String text) {
                reported.add(text);
            }
        });
        field.setText("My trip");

        // Three pre-IME events: back pressed, enter released, back released. Only the last is both
        // back and ACTION_UP, so exactly one report of "My trip" is expected.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        field.onKeyPreIme(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(1, reported.size());
        assertEquals("My trip", reported.get(0));
    }
}
