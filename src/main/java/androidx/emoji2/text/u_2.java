/*
 * Views of a form layout, its confirm button in a and its fields in b, c and d: the Wi-Fi form
 * (password, SSID, SSID layout) or the partial display dialog (resolution, x, y).
 */
package androidx.emoji2.text;

import android.view.View;
import android.view.ViewGroup;

public final class u_2 {
    public final ViewGroup root;
    public final View a;
    public final View b;
    public final View c;
    public final View d;

    public u_2(ViewGroup root, View a, View b, View c, View d) {
        this.root = root;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
