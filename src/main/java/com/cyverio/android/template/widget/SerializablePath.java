package com.cyverio.android.template.widget;

import android.graphics.Path;
import android.os.Build;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Path that survives serialization. Path itself keeps its contours in native memory, so this
 * records every moveTo, lineTo, quadTo, cubicTo and close as it is made and replays them after
 * deserialization. reset, rewind and set keep the record in step. Other Path calls (addRect,
 * transform, offset and so on) change the live path but are not recorded.
 */
public class SerializablePath extends Path implements Serializable {

    private static final long serialVersionUID = -5974912367682897467L;

    private static final int OP_MOVE_TO = 0;
    private static final int OP_LINE_TO = 1;
    private static final int OP_QUAD_TO = 2;
    private static final int OP_CUBIC_TO = 3;
    private static final int OP_CLOSE = 4;

    /**
     * Tolerance in pixels when a plain Path is copied by approximating its curves with lines.
     */
    private static final float APPROXIMATE_ERROR = 0.5f;

    private ArrayList<PathOp> mOps = new ArrayList<PathOp>();

    public SerializablePath() {
        super();
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        record(OP_MOVE_TO, x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        record(OP_LINE_TO, x, y);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        record(OP_QUAD_TO, x1, y1, x2, y2);
    }

    @Override
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        super.cubicTo(x1, y1, x2, y2, x3, y3);
        record(OP_CUBIC_TO, x1, y1, x2, y2, x3, y3);
    }

    @Override
    public void close() {
        super.close();
        record(OP_CLOSE);
    }

    @Override
    public void reset() {
        super.reset();
        // Path's constructor does not call reset, but guard anyway: a super constructor may run
        // before mOps is assigned.
        if (mOps != null) {
            mOps.clear();
        }
    }

    @Override
    public void rewind() {
        super.rewind();
        if (mOps != null) {
            mOps.clear();
        }
    }

    /**
     * Copies src. From another SerializablePath the recorded ops are copied too; a plain Path has
     * no record, so its contours are recorded as line segments that follow it within half a pixel
     * (only where the platform can approximate paths; elsewhere the record stays empty).
     */
    @Override
    public void set(Path src) {
        if (src == this) {
            return;
        }
        super.set(src);
        mOps.clear();
        if (src instanceof SerializablePath) {
            for (PathOp op : ((SerializablePath) src).mOps) {
                mOps.add(new PathOp(op.type, op.args.clone()));
            }
        } else if (src != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            recordApproximation(src);
        }
    }

    private void recordApproximation(Path src) {
        float[] points = src.approximate(APPROXIMATE_ERROR);
        // Triples of (fraction, x, y); a jump to a new contour repeats the previous fraction.
        float lastFraction = -1f;
        for (int i = 0; i + 2 < points.length; i += 3) {
            float fraction = points[i];
            float x = points[i + 1];
            float y = points[i + 2];
            if (mOps.isEmpty() || fraction == lastFraction) {
                record(OP_MOVE_TO, x, y);
            } else {
                record(OP_LINE_TO, x, y);
            }
            lastFraction = fraction;
        }
    }

    private void record(int type, float... args) {
        if (mOps != null) {
            mOps.add(new PathOp(type, args));
        }
    }

    /**
     * Replays the recorded ops onto the native path, which the deserializing Path constructor left
     * empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        List<PathOp> ops = mOps;
        mOps = new ArrayList<PathOp>();
        if (ops == null) {
            return;
        }
        for (PathOp op : ops) {
            float[] a = op.args;
            switch (op.type) {
                case OP_MOVE_TO:
                    moveTo(a[0], a[1]);
                    break;
                case OP_LINE_TO:
                    lineTo(a[0], a[1]);
                    break;
                case OP_QUAD_TO:
                    quadTo(a[0], a[1], a[2], a[3]);
                    break;
                case OP_CUBIC_TO:
                    cubicTo(a[0], a[1], a[2], a[3], a[4], a[5]);
                    break;
                case OP_CLOSE:
                    close();
                    break;
                default:
                    break;
            }
        }
    }

    private static class PathOp implements Serializable {

        private static final long serialVersionUID = 2360846145521391425L;

        final int type;
        final float[] args;

        PathOp(int type, float[] args) {
            this.type = type;
            this.args = args;
        }
    }
}
