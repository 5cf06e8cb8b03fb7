/*
 * STAND-IN, not the GPUImage library. The real jp.co.cyberagent.android.gpuimage (GPUImage for
 * Android 1.x) renders filters with OpenGL ES shaders, which do not run on the JVM under
 * Robolectric. These classes keep the names and constructors the app uses and apply each filter
 * on the CPU instead, as a colour matrix over the bitmap's pixels, so a filtered photo still
 * depends on the photo. Replace with the real library for a device build.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Replaces each colour by its luminance.
 */
public class GPUImageGrayscaleFilter extends GPUImageFilter {

    static final float LUMINANCE_R = 0.2125f;
    static final float LUMINANCE_G = 0.7154f;
    static final float LUMINANCE_B = 0.0721f;

    public GPUImageGrayscaleFilter() {
    }

    @Override
    float[] getColorMatrix() {
        return new float[] {
                LUMINANCE_R, LUMINANCE_G, LUMINANCE_B, 0, 0,
                LUMINANCE_R, LUMINANCE_G, LUMINANCE_B, 0, 0,
                LUMINANCE_R, LUMINANCE_G, LUMINANCE_B, 0, 0,
                0, 0, 0, 1, 0 };
    }
}
