package datamatrix;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.WhiteRectangleDetector;

/**
 * Stand-in for the Data Matrix detector helper of the barcode library (ZXing): holds the image and
 * a white-rectangle detector over it, counts transitions along lines and moves corner points.
 * Written from its callers in {@code datamatrix.DataMatrixReader}.
 */
public final class Detector {

    public final BitMatrix image;
    /** The kind the caller asks for (2 for Data Matrix). */
    public final int kind;
    /** A {@link WhiteRectangleDetector} over {@link #image}. */
    public final WhiteRectangleDetector rectangleDetector;

    public Detector(BitMatrix image, int kind) throws NotFoundException {
        this.image = image;
        this.kind = kind;
        rectangleDetector = new WhiteRectangleDetector(image);
    }

    /** Number of black/white changes met walking (Bresenham) from one point to the other. */
    public int transitionsBetween(ResultPoint from, ResultPoint to) {
        int x0 = clamp((int) from.getX(), image.getWidth());
        int y0 = clamp((int) from.getY(), image.getHeight());
        int x1 = clamp((int) to.getX(), image.getWidth());
        int y1 = clamp((int) to.getY(), image.getHeight());
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        boolean last = image.get(x0, y0);
        int count = 0;
        while (x0 != x1 || y0 != y1) {
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
            boolean now = image.get(x0, y0);
            if (now != last) {
                count++;
                last = now;
            }
        }
        return count;
    }

    /** Whether the point lies inside the image: x in [0, width - 1], y in (0, height - 1]. */
    public boolean isValid(ResultPoint p) {
        return p.getX() >= 0 && p.getX() <= image.getWidth() - 1 && p.getY() > 0 && p.getY() <= image.getHeight() - 1;
    }

    /** The point moved towards {@code to} by (to - point) / (div + 1). */
    public static ResultPoint shiftPoint(ResultPoint point, ResultPoint to, int div) {
        float step = div + 1;
        return new ResultPoint(point.getX() + (to.getX() - point.getX()) / step,
                point.getY() + (to.getY() - point.getY()) / step);
    }

    /** The point moved one unit away from the centre (cx, cy) on each axis. */
    public static ResultPoint moveAway(ResultPoint point, float cx, float cy) {
        float x = point.getX() < cx ? point.getX() - 1 : point.getX() + 1;
        float y = point.getY() < cy ? point.getY() - 1 : point.getY() + 1;
        return new ResultPoint(x, y);
    }

    private static int clamp(int v, int size) {
        return Math.max(0, Math.min(size - 1, v));
    }
}
