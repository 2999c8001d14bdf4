/*
 * Owner that a RangeSeekBar reports its value changes to.
 */
package listener;

public interface RangeChangeListener {
}
