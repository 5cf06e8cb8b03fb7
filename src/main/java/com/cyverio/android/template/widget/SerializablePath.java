/*
 * Mirrors each moveTo and lineTo into a list of PathOp records, which default serialization writes
 * out. readObject replays them through the same methods, and those record them again into a fresh
 * list. reset clears the list and set copies it, keeping it in step with the native path.
 */
package com.cyverio.android.template.widget;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Path that survives serialization. Path itself keeps its contours in native memory, so this
 * records every moveTo and lineTo as it is made and replays them after deserialization. reset and
 * set keep the record in step. Other Path calls change the live path but are not recorded.
 */
public class SerializablePath extends Path implements Serializable {

    private static final long serialVersionUID = -5974912367682897467L;

    private static final int OP_MOVE_TO = 0;
    private static final int OP_LINE_TO = 1;

    /**
     * Not transient, so default serialization writes it; Path is not Serializable, so none of
     * Path's own state is written.
     */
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
    public void reset() {
        super.reset();
        // Path's constructor does not call reset, but guard anyway: a super constructor may run
        // before mOps is assigned.
        if (mOps != null) {
            mOps.clear();
        }
    }

    /**
     * Copies src. From another SerializablePath the recorded ops are copied too; a plain Path has
     * no record, so none is kept.
     */
    @Override
    public void set(Path src) {
        // Without this check, mOps.clear() below would empty the very list that is about to be
        // copied.
        if (src == this) {
            return;
        }
        super.set(src);
        mOps.clear();
        if (src instanceof SerializablePath) {
            for (PathOp op : ((SerializablePath) src).mOps) {
                // Cloning args keeps the two records from sharing arrays.
                mOps.add(new PathOp(op.type, op.args.clone()));
            }
        }
    }

    private void record(int type, float... args) {
        // mOps is null while Path's constructor runs and, during deserialization, until
        // defaultReadObject, because field initializers of a Serializable class are skipped then.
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
        // A fresh list, because the replay below records every op again; appending to the old list
        // would double it.
        mOps = new ArrayList<PathOp>();
        if (ops == null) {
            return;
        }
        for (PathOp op : ops) {
            if (op.type == OP_MOVE_TO) {
                moveTo(op.args[0], op.args[1]);
            } else {
                lineTo(op.args[0], op.args[1]);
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
