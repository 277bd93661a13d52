package com.jalmetor.library.core.widgets;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Overriding of default TextWatcher that lets programmer ignore text changes
 * (only ignores the onTextChanged callback, otherwise the default behavior of
 * TextWatcher) for a certain number of times, or always.
 * 
 * 
 */
public abstract class IgnorableTextWatcher implements TextWatcher {
	/**
	 * 0 passes events on. Integer.MAX_VALUE ignores them permanently. Any other positive value is
	 * the number of upcoming onTextChanged calls to drop.
	 */
	private int mTextChangeIgnore = 0;

	public IgnorableTextWatcher() {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mTextChangeIgnore == 0) {
			onTextChangeNotIgnored(s, start, before, count);
		} else if (mTextChangeIgnore == Integer.MAX_VALUE) {
			// Always ignore
		} else {
			// After two increments, the next two calls are dropped and the third is delivered.
			mTextChangeIgnore = Math.max(mTextChangeIgnore - 1, 0);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public void incrementTextChangeIgnore() {
		// The cap keeps always-ignore from turning into a counted ignore or overflowing.
		if (mTextChangeIgnore != Integer.MAX_VALUE) {
			mTextChangeIgnore++;
		}
	}

	/**
	 * 
	 * @param enable
	 *            if false, onTextChanged events are always ignored; if true,
	 *            they are passed on
	 */
	public void enableTextChangeIgnore(boolean enable) {
		// true here means pass events on, the opposite of enableAlwaysIgnore. Both methods discard
		// any pending count.
		mTextChangeIgnore = enable ? 0 : Integer.MAX_VALUE;
	}

	/**
	 * 
	 * @param enable
	 *            whether to always ignore onTextChanged events
	 */
	public void enableAlwaysIgnore(boolean enable) {
		mTextChangeIgnore = enable ? Integer.MAX_VALUE : 0;
	}

	/**
	 * Call when a text change not being ignored happens
	 * 
	 * @param s
	 * @param start
	 * @param before
	 * @param count
	 */
	protected abstract void onTextChangeNotIgnored(CharSequence s, int start,
			int before, int count);

}
