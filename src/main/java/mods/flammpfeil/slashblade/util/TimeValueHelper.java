/*
 * Converts game ticks to VMD frames.
 */
package mods.flammpfeil.slashblade.util;

public class TimeValueHelper {
    /** VMD motion runs at 30 frames a second, the game at 20 ticks a second. */
    public static double getFramesFromTicks(double ticks) {
        // One tick is 1.5 frames, so 10 ticks give 15 frames and 30 ticks give 45 frames.
        return ticks * 30.0 / 20.0;
    }
}
