package com.teltario.microfilm.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Text field that tells its listener when the back key closes the soft keyboard, so the screen
 * can lay its preview out again once the keyboard is gone. Inflated from XML (description_edit).
 */
public class BackEventEditText extends EditText {

    private EditTextImeBackListener mOnImeBack;

    public BackEventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The back key reaches the field before the keyboard closes; report it once, on release.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnImeBack != null) {
            mOnImeBack.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }
}
