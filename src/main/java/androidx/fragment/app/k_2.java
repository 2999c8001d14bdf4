/*
 * Controller that ActionRunnable's fragment-operation form is built for; it carries nothing that
 * the runnable reads.
 */
package androidx.fragment.app;

public final class k_2 {
}
