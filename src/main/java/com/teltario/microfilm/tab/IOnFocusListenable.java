/*
 * A single-method contract for receiving window focus changes as a boolean.
 */
package com.teltario.microfilm.tab;

public interface IOnFocusListenable {
    void onWindowFocusChanged(boolean hasFocus);
}
