/*
 * Callback for an edit control reporting an IME back press with its text.
 */
package com.teltario.microfilm.preview;

interface EditTextImeBackListener {

    public abstract void onImeBack(BackEventEditText ctrl, String text);

}
