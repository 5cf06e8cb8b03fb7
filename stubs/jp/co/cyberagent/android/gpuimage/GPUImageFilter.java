/*
 * STAND-IN, not the GPUImage library. The real jp.co.cyberagent.android.gpuimage (GPUImage for
 * Android 1.x) renders filters with OpenGL ES shaders, which do not run on the JVM under
 * Robolectric. These classes keep the names and constructors the app uses and apply each filter
 * on the CPU instead, as a colour matrix over the bitmap's pixels, so a filtered photo still
 * depends on the photo. Replace with the real library for a device build.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Base filter; on its own it leaves the image unchanged. Each filter is a colour matrix of four
 * rows (red, green, blue, alpha out) and five columns (red, green, blue, alpha in, offset), on
 * channel values from 0 to 1, the layout of android.graphics.ColorMatrix with offsets scaled to 1.
 */
public class GPUImageFilter {

    public GPUImageFilter() {
    }

    /**
     * A new array each call, so callers may change it.
     */
    float[] getColorMatrix() {
        return identity();
    }

    static float[] identity() {
        return new float[] {
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0 };
    }

    /**
     * Mixes the matrix with the identity: intensity 1 is the full effect, 0 none.
     */
    static float[] mixWithIdentity(float[] matrix, float intensity) {
        float[] identity = identity();
        float[] result = new float[20];
        for (int i = 0; i < 20; i++) {
            result[i] = intensity * matrix[i] + (1f - intensity) * identity[i];
        }
        return result;
    }

    /**
     * Applies the filter to ARGB pixels in place, clamping each channel as a GPU would.
     */
    void applyTo(int[] pixels) {
        float[] m = getColorMatrix();
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float a = ((c >>> 24) & 0xff) / 255f;
            float r = ((c >> 16) & 0xff) / 255f;
            float g = ((c >> 8) & 0xff) / 255f;
            float b = (c & 0xff) / 255f;
            int nr = toByte(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
            int ng = toByte(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
            int nb = toByte(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
            int na = toByte(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);
            pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
        }
    }

    private static int toByte(float value) {
        int v = (int) (value * 255f + 0.5f);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
