/*
 * One click listener shared by several screens and dialogs, where kind selects the behaviour and
 * the type target is cast to. A kind paired with the wrong target fails with ClassCastException on
 * click. Kind 0 opens the effects picker from CarouselSettingsActivity, kind 2 reports the picked
 * effect from EffectsDialog, and kind 3 validates and applies x/y input from PartialDialog. The
 * remaining kinds act on the fields and dialogs of the other target types.
 */
package com.evmero.epc.remote.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.evmero.epc.remote.R;
import androidx.fragment.app.DialogFragment;

import app.dialog.EffectsDialog;
import app.dialog.PartialDialog;
import app.util.FileUtils;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

public final class DialogClickListener implements View.OnClickListener {

	public final Object target;
	public final int kind;

	public DialogClickListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                CarouselSettingsActivity activity = (CarouselSettingsActivity) this.target;
				int currentEffect = activity.currentEffect;
                EffectsDialog effectsDialog = new EffectsDialog();
                Bundle args = new Bundle();
                // The activity's currentEffect goes in under arg_select_pos before the dialog is
                // shown with the EffectsDialog tag.
                args.putInt("arg_select_pos", currentEffect);
                effectsDialog.setArguments(args);
                effectsDialog.show(activity.getSupportFragmentManager(), "EffectsDialog");
                break;
			case 1:
				((DialogFragment) this.target).dismiss();
				throw null;
			case 2:
				EffectsDialog dialog = (EffectsDialog) this.target;
				dialog.dismiss();
				if (dialog.listener != null) {
					dialog.listener.onEffectSelected(dialog.adapter.selectedIndex);
				}
				break;
			case 3:
				// 获取输入的坐标值
				PartialDialog coDlg = (PartialDialog) this.target;
				// Inputs are trimmed, so " 12 " parses as 12; a blank field shows a toast, while
				// -3 or 1a returns silently and leaves the dialog open.
				String xStr = ((EditText) coDlg.binding.secondField).getText().toString().trim();
				String yStr = ((EditText) coDlg.binding.thirdField).getText().toString().trim();
				if (xStr.isEmpty() || yStr.isEmpty()) {
					FileUtils.showToast(coDlg.requireContext(), R.string.please_input_correct_time);
					return;
				}
				// 校验坐标值是否为有效数字
				int x;
				int y;
				try {
					x = Integer.parseInt(xStr);
					y = Integer.parseInt(yStr);
					// applyCoordinates is only reached with two non-negative ints;
					// DisplayImageTimeDialog overrides it to check them against the device
					// resolution before sending.
					if (x < 0 || y < 0) {
						return;
					}
				}
				catch (NumberFormatException e) {
					return;
				}
				// 应用坐标并关闭弹窗
				coDlg.applyCoordinates(x, y);
				coDlg.dismiss();
				break;
			case 4:
				TextInputLayout tiDlg = (TextInputLayout) this.target;
				if (tiDlg.getEditText() != null) {
					Editable editable =tiDlg.getEditText().getText();
					if (editable != null) {
						editable.clear();
					}
					tiDlg.refreshEndIconDrawableState();
				}
				break;
			case 5:
				AutoCompleteTextView dlg = (AutoCompleteTextView) this.target;
				dlg.showDropDown();
				break;
			default:
				TextInputLayout field = (TextInputLayout) this.target;
				if (field.getEditText() != null) {
					// The cursor position is read before the toggle and restored after it; the >=
					// 0 check skips setSelection when getSelectionEnd reports -1.
					int selectionEnd = field.getEditText().getSelectionEnd();
					// A PasswordTransformationMethod already on f is removed, revealing the text;
					// otherwise one is installed, masking it.
					if (field.getEditText() != null && (field.getEditText().getTransformationMethod() instanceof PasswordTransformationMethod)) {
						field.getEditText().setTransformationMethod(null);
					}
					else {
						field.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					if (selectionEnd >= 0) {
						field.getEditText().setSelection(selectionEnd);
					}
					field.refreshEndIconDrawableState();
				}
				break;
		}	
	}

}
