/*
 * Controller that ActionRunnable's fragment-operation form is built for; it carries nothing that
 * the runnable reads.
 */
package app.tasks;

public final class FragmentController {
}
