/*
 * Callback from CircleBar carrying the swept fraction, 0 to 1.
 */
package withu.volume.booster;

public interface OnCircleBarRotatingListener {
    public void selected(float value);
}
