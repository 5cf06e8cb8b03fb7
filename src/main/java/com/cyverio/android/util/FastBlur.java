/*
 * doBlur picks or copies the target bitmap and reads its pixels into one int array. It runs
 * blurLine over each row and then over each column of the result, using two scratch arrays as long
 * as the longer side. blurLine keeps weighted channel sums plus the plain sums of the two halves
 * of its window, so moving one pixel costs a few additions per channel whatever the radius.
 */
package com.cyverio.android.util;

import android.graphics.Bitmap;

/**
 * Stack blur on the ARGB pixel array: a horizontal then a vertical pass, each a running sum whose
 * weights rise linearly to the centre pixel and fall again, which looks close to a Gaussian blur
 * at the cost of a box blur. Edges repeat their outermost pixel.
 */
public class FastBlur {

    /**
     * Blurs sentBitmap with the given radius in pixels. With canReuseInBitmap the pixels of
     * sentBitmap itself are replaced (it must be mutable) and it is returned; otherwise a blurred
     * copy is returned and sentBitmap is left as it was. A radius below 1 does no blurring. Returns
     * null if a copy was needed and could not be made.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap;
        // An immutable bitmap is copied even when reuse is allowed, since setPixels needs a
        // mutable one.
        if (canReuseInBitmap && sentBitmap.isMutable()) {
            bitmap = sentBitmap;
        } else {
            Bitmap.Config config = sentBitmap.getConfig();
            // getConfig may return null; ARGB_8888 is used then.
            bitmap = sentBitmap.copy(config != null ? config : Bitmap.Config.ARGB_8888, true);
            if (bitmap == null) {
                return null;
            }
        }

        if (radius < 1) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == 0 || h == 0) {
            return bitmap;
        }

        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        // Sized for the longer side, so both passes can reuse them.
        int[] line = new int[Math.max(w, h)];
        int[] out = new int[Math.max(w, h)];
        // rows
        for (int y = 0; y < h; y++) {
            System.arraycopy(pix, y * w, line, 0, w);
            blurLine(line, out, w, radius);
            System.arraycopy(out, 0, pix, y * w, w);
        }
        // columns
        for (int x = 0; x < w; x++) {
            // Reads the row-blurred pixels, so each output pixel mixes its neighbourhood in both
            // directions.
            for (int y = 0; y < h; y++) {
                line[y] = pix[y * w + x];
            }
            blurLine(line, out, h, radius);
            for (int y = 0; y < h; y++) {
                pix[y * w + x] = out[y];
            }
        }

        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One stack-blur pass over the first n entries of in, written to out. The weight of the pixel
     * at distance d from the centre is radius + 1 - d, so the weights sum to (radius + 1)^2.
     */
    private static void blurLine(int[] in, int[] out, int n, int radius) {
        // Example: radius 2 weights the five pixels 1, 2, 3, 2, 1, which add up to 9.
        long divisor = (long) (radius + 1) * (radius + 1);

        // Sums over the whole stack, and over its incoming (right) and outgoing (left) halves.
        long sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        long inA = 0, inR = 0, inG = 0, inB = 0;
        long outA = 0, outR = 0, outG = 0, outB = 0;

        // Stack for the first pixel: positions -radius..radius around index 0.
        for (int i = -radius; i <= radius; i++) {
            // Positions before 0 repeat the first pixel; clamp also keeps a radius longer than the
            // line inside it.
            int c = in[clamp(i, n)];
            int weight = radius + 1 - Math.abs(i);
            int a = c >>> 24, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            sumA += (long) a * weight;
            sumR += (long) r * weight;
            sumG += (long) g * weight;
            sumB += (long) b * weight;
            // The centre goes with the outgoing half, since it loses weight on the next step.
            if (i > 0) {
                inA += a;
                inR += r;
                inG += g;
                inB += b;
            } else {
                outA += a;
                outR += r;
                outG += g;
                outB += b;
            }
        }

        for (int x = 0; x < n; x++) {
            // Each weighted sum divided by the total weight is at most 255, so every channel fits
            // in its byte.
            out[x] = ((int) (sumA / divisor) << 24) | ((int) (sumR / divisor) << 16)
                    | ((int) (sumG / divisor) << 8) | (int) (sumB / divisor);

            // Moving the centre one step right: every pixel left of and at the centre loses one
            // weight, every pixel right of it gains one.
            sumA -= outA;
            sumR -= outR;
            sumG -= outG;
            sumB -= outB;

            // x - radius had weight 1 and now has 0, so it leaves the outgoing half.
            int leaving = in[clamp(x - radius, n)];
            outA -= leaving >>> 24;
            outR -= (leaving >> 16) & 0xff;
            outG -= (leaving >> 8) & 0xff;
            outB -= leaving & 0xff;

            // The pixel radius + 1 past the old centre enters and gets weight 1 from the addition
            // below; past the end, it repeats the last pixel.
            int entering = in[clamp(x + radius + 1, n)];
            inA += entering >>> 24;
            inR += (entering >> 16) & 0xff;
            inG += (entering >> 8) & 0xff;
            inB += entering & 0xff;

            // Example with radius 1 and weights 1, 2, 1 on x-1, x, x+1: the subtraction left 0 and
            // 1 on x-1 and x, and adding in, now x+1 and x+2, gives them 2 and 1.
            sumA += inA;
            sumR += inR;
            sumG += inG;
            sumB += inB;

            // The pixel right of the old centre becomes the new centre and moves to the outgoing
            // half.
            int centre = in[clamp(x + 1, n)];
            int ca = centre >>> 24, cr = (centre >> 16) & 0xff, cg = (centre >> 8) & 0xff, cb = centre & 0xff;
            outA += ca;
            outR += cr;
            outG += cg;
            outB += cb;
            inA -= ca;
            inR -= cr;
            inG -= cg;
            inB -= cb;
        }
    }

    private static int clamp(int i, int n) {
        // Repeats the edge pixel for any index outside 0 to n - 1.
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }
}
