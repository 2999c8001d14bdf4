/*
 * A pending change of a fragment's view: the fragment (c) and the state (a) that ActionRunnable
 * kind 1 applies to its view through ViewUtil.applyState.
 */
package androidx.fragment.app;

public final class v0_2 {
    public final int a;
    public final Fragment c;

    public v0_2(int state, Fragment fragment) {
        this.a = state;
        this.c = fragment;
    }
}
