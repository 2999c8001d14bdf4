/*
 * Views of a form layout, its confirm button and three fields: the Wi-Fi form (password,
 * SSID, SSID layout) or the partial display dialog (resolution, x, y).
 */
package binding;

import android.view.View;
import android.view.ViewGroup;

public final class FormBinding {
    public final ViewGroup root;
    public final View confirmButton;
    public final View firstField;
    public final View secondField;
    public final View thirdField;

    public FormBinding(ViewGroup root, View confirmButton, View firstField, View secondField, View thirdField) {
        this.root = root;
        this.confirmButton = confirmButton;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
    }
}
