/*
 * EditText that loads its typeface from an asset font named in XML and reports input events to
 * listeners that other code registers. It wraps the keyboard's InputConnection so a backspace,
 * sent either as a DEL key event or as a one-character delete, reaches the DeleteKeyListener. It
 * reports cursor moves made without a text-length change to each SelectionMovedListener, and can
 * clear focus on BACK before the IME sees it. Every listener starts null and is only called once
 * set.
 */
package com.jalmetor.mask.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.jalmetor.library.R;
import com.jalmetor.mask.views.interfaces.DeleteKeyListener;

import java.util.ArrayList;
import java.util.List;

public class TypefacedEditText extends EditText {
    // notified when the delete key is pressed
    DeleteKeyListener mDeleteKeyListener;

    // listeners to know when we are moving the cursor
    List<SelectionMovedListener> mSelectionMovedListeners;
    /**
     * Set through setOnKeyPreImeListener and told about every key that reaches onKeyPreIme; its
     * return value is ignored.
     */
    OnKeyPreImeListener mKeyPreImeListener;
    String mTtfName;
    int mTextStyle;
    boolean mClearFocusOnImeHide;
    Context mContext;
    /**
     * Selection end and text length from the previous onSelectionChanged, used to tell a pure
     * cursor move from an edit.
     */
    int mCurrentSelectionEnd = 0;
    int mCurrentLength = 0;

    public TypefacedEditText(Context context) {
        super(context);
        mContext = context;
    }

    public TypefacedEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        // Only attributes present in XML are visited, so unset ones keep their field defaults: no
        // font name, style 0 and no focus clearing.
        final TypedArray styledAttributes = mContext.obtainStyledAttributes(attributeSet, R.styleable.Milu);
        final int N = styledAttributes.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = styledAttributes.getIndex(i);
            switch (attr) {
                case R.styleable.Milu_custom_font:
                    mTtfName = styledAttributes.getString(attr);
                    break;
                case R.styleable.Milu_textStyle:
                    mTextStyle = styledAttributes.getInteger(attr, 0);
                    break;
                case R.styleable.Milu_clearFocusOnSoftKeyPress:
                    mClearFocusOnImeHide = styledAttributes.getBoolean(attr, false);
                    break;
            }
        }
        styledAttributes.recycle();
        // Without a custom_font attribute the default font is used, so mTtfName is set whenever
        // init runs.
        if (mTtfName == null) {
            mTtfName = "pt_sans_regular.ttf";
        }
        init();
    }

    private void init() {
        AssetManager assetManager = mContext.getAssets();
        // Fonts are looked up under the font folder of the assets, and Typeface.createFromAsset
        // throws if the file is missing.
        Typeface typeface = Typeface.createFromAsset(assetManager, "font/" + mTtfName);
        setTypeface(typeface);
    }

    private class TypefacedEditTextInputConnection extends InputConnectionWrapper {
        public TypefacedEditTextInputConnection(InputConnection inputConnection, boolean mutable) {
            super(inputConnection, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // The wrapped connection handles the event first, then the listener hears every DEL
            // event whatever its action, so one press can report both down and up.
            boolean result = super.sendKeyEvent(event);
            if (mDeleteKeyListener != null && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                mDeleteKeyListener.onDeleteKey(TypefacedEditText.this, event);
            }
            return result;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // deleteSurroundingText(1, 0) is treated as a backspace press
            if (beforeLength == 1 && afterLength == 0) {
                // Unlike sendKeyEvent, the listener runs before the text is removed and receives a
                // synthesized DEL down event.
                if (mDeleteKeyListener != null) {
                    mDeleteKeyListener.onDeleteKey(TypefacedEditText.this, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // Only a non-null connection is wrapped, so null still comes back when the base class
        // gives none.
        if (inputConnection != null) {
            inputConnection = new TypefacedEditTextInputConnection(inputConnection, true);
        }
        // The action bits are isolated; if any is shared with IME_ACTION_DONE, XOR clears them and
        // OR writes DONE, so the old action cannot mix with DONE's bits.
        int editorInfoEditType = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((editorInfoEditType & EditorInfo.IME_ACTION_DONE) != 0) {
            outAttrs.imeOptions ^= editorInfoEditType;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        // clear the no-enter-action flag so the enter key keeps its action
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return inputConnection;
    }

    public interface SelectionMovedListener {
        void onMove(int previousCursorIndex, int currentCursorIndex);
    }

    public interface OnKeyPreImeListener extends View.OnKeyListener {
        // no new methods for this. We are just distinguishing between which type of event listener we want
    }

    public void addSelectionMovedListener(SelectionMovedListener selectionMovedListener) {
        if (mSelectionMovedListeners == null) {
            mSelectionMovedListeners = new ArrayList<SelectionMovedListener>();
        }
        mSelectionMovedListeners.add(selectionMovedListener);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (mSelectionMovedListeners != null && !mSelectionMovedListeners.isEmpty()) {
            // An equal length means the selection moved without an edit, so listeners get the old
            // and new ends. Moving from 5 to 3 calls onMove(5, 3); typing changes the length and
            // is not reported.
            if (mCurrentLength == getText().length()) {
                // the text length hasn't changed, so only the cursor has moved
                if (mCurrentSelectionEnd != selEnd) {
                    for (SelectionMovedListener selectionMovedListener : mSelectionMovedListeners) {
                        selectionMovedListener.onMove(mCurrentSelectionEnd, selEnd);
                    }
                }
            }
        }
        // the selection indexes have just changed. Keep track of the current length and cursor positions
        mCurrentLength = getText().length();
        mCurrentSelectionEnd = selEnd;
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener onKeyPreImeListener) {
        mKeyPreImeListener = onKeyPreImeListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // mClearFocusOnImeHide comes from the clearFocusOnSoftKeyPress attribute. Focus is cleared
        // before the listener runs, and super still decides the returned result.
        if (mClearFocusOnImeHide && keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        if (mKeyPreImeListener != null) {
            mKeyPreImeListener.onKey(this, keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setDeleteKeyListener(DeleteKeyListener deleteKeyListener) {
        mDeleteKeyListener = deleteKeyListener;
    }
}
