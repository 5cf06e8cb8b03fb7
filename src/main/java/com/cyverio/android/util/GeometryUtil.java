/*
 * Static helpers for touch gestures that share no state: the distance between two points, the
 * angle of the line joining them in degrees from the x axis, and the angle of a vector in radians
 * from the y axis.
 */
package com.cyverio.android.util;

/**
 * Plane geometry for touch handling, in view coordinates (x to the right, y downwards).
 */
public class GeometryUtil {

    /**
     * Straight-line distance between (x1, y1) and (x2, y2).
     */
    public static float pointDistance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // For (0, 0) to (3, 4), dx is 3 and dy is 4, so the result is the root of 9 + 16, which is
        // 5.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle in degrees of the line from (x1, y1) to (x2, y2), measured from the x axis. Because y
     * grows downwards, a positive angle is clockwise on screen, the same sense as a view's
     * rotation, so the difference of two results can be added to a rotation directly. The range
     * is -180 to 180; a line pointing straight down gives 90.
     */
    public static float calculateDegree(float x1, float y1, float x2, float y2) {
        // From (0, 0) to (1, 1), atan2(1, 1) is PI / 4, which gives 45, a clockwise quarter-turn
        // halfway down the screen.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    /**
     * Angle in radians of the vector (x, y), measured from the y axis towards the x axis, so that
     * x = length * sin(angle) and y = length * cos(angle). (0, 1) gives 0 and (1, 0) gives PI / 2.
     */
    public static double vectorDegree(float x, float y) {
        // The arguments are passed as (x, y) rather than (y, x), and that swap is what measures
        // the angle from the y axis.
        return Math.atan2(x, y);
    }
}
