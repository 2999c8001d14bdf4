/*
 * A pending change of a fragment's view: the fragment and the state that ActionRunnable
 * kind 1 applies to its view through ViewUtil.applyState.
 */
package app.tasks;

import androidx.fragment.app.Fragment;

public final class FragmentViewChange {
    public final int state;
    public final Fragment fragment;

    public FragmentViewChange(int state, Fragment fragment) {
        this.state = state;
        this.fragment = fragment;
    }
}
