/*
 * Single TextWatcher whose behaviour is picked by kind, fixed at construction, with target cast to
 * the matching activity or view on each event. Kind 0 reacts after edits on the Wi-Fi setup
 * screen. No other kind is built, and the other kinds do nothing.
 */
package com.evmero.epc.remote.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

// 0: WiFi配置输入，1: SearchView，其他: TextInputLayout
public final class TextChangeWatcher implements TextWatcher {
	public final int kind;
	public final KeyEvent.Callback target;

	public TextChangeWatcher(KeyEvent.Callback callback, int value) {
		this.kind = value;
		this.target = callback;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		int filter = this.kind;

		switch (filter) {
			case 0:
				// This cast requires kind 0 to be constructed with a WiFiConfigActivity; any other
				// target throws ClassCastException on the first edit.
				WiFiConfigActivity activity = (WiFiConfigActivity) this.target;
				Editable ownEditable = ((AppCompatAutoCompleteTextView) activity.binding.secondField)
						.getEditableText();

				// Only edits to the SSID field look up a password. Edits to any other field skip
				// the lookup and only refresh the confirm button.
				if (editable == ownEditable) {
					// 根据SSID填充已保存的密码
					String editableString = editable.toString();
					// Preferences are keyed by the SSID text itself, with an empty default. Typing
					// "Home" fills the password only if a non-empty value was stored under "Home";
					// otherwise the current password is left untouched.
					String displayName = activity.savedConfigs.getString(editableString, "");

					if (!TextUtils.isEmpty(displayName)) {
						((TextInputEditText) activity.binding.firstField).setText(displayName);
					}
				}

				// This runs after every kind 0 edit, whether or not a password was filled.
				activity.updateConfirmButton();
				break;
			case 1:
				break;
			default:
				// Each follow-up call is gated on its own flag, so with k false and s true only v
				// receives the edited text.
				break;
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int autoComplete,
	                                    int dialogSize, int count) {
		int cardView = this.kind;
	}

	@Override
	public final void onTextChanged(CharSequence value, int size, int autoCompleteTextView, int text) {
		int error = this.kind;
		boolean charSequence;
		boolean enabledState;

		switch (error) {
			case 0:
				break;
			case 1:
				String cardView = value.toString();
				break;
			default:
				return;
		}
	}

	private final void onCompositionChange(final int start, final int before, final int count, final CharSequence sequence) {
	}

	private final void onSelectionChange(final int start, final int before, final int count, final CharSequence sequence) {
	}

	private final void beforeChange(final int start, final int before, final int count, final CharSequence sequence) {
	}

	private final void onTextChange(final int start, final int before, final int count, final CharSequence sequence) {
	}

	private final void onEditableChanged(final Editable editable) {
	}

	private final void onTextCommit(final int start, final int before, final int count, final CharSequence sequence) {
	}
}
