/*
 * Applies a fragment operation's final state to its view: 0 removes it from its parent, 1 shows
 * it, 2 hides it and keeps its space, 3 hides it.
 */
package views;

import android.view.View;
import android.view.ViewGroup;

public final class ViewUtil {
    public static void applyState(View view, int state) {
        switch (state) {
            case 0:
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return;
            case 1:
                view.setVisibility(View.VISIBLE);
                return;
            case 2:
                view.setVisibility(View.INVISIBLE);
                return;
            default:
                view.setVisibility(View.GONE);
        }
    }
}
