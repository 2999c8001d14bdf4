/*
 * Callback the effects dialog's host activity must implement to receive an effect id.
 */
package app.dialog;

public interface EffectSelectedListener {
    void onEffectSelected(int effectId);
}
