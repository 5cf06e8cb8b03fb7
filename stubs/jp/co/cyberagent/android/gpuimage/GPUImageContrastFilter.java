/*
 * STAND-IN, not the GPUImage library. The real jp.co.cyberagent.android.gpuimage (GPUImage for
 * Android 1.x) renders filters with OpenGL ES shaders, which do not run on the JVM under
 * Robolectric. These classes keep the names and constructors the app uses and apply each filter
 * on the CPU instead, as a colour matrix over the bitmap's pixels, so a filtered photo still
 * depends on the photo. Replace with the real library for a device build.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Spreads colours away from mid-grey: (c - 0.5) * contrast + 0.5. Contrast runs from 0 to 4, 1
 * leaving the image as it is.
 */
public class GPUImageContrastFilter extends GPUImageFilter {

    private final float mContrast;

    public GPUImageContrastFilter(float contrast) {
        mContrast = contrast;
    }

    @Override
    float[] getColorMatrix() {
        float c = mContrast;
        float offset = 0.5f * (1f - c);
        return new float[] {
                c, 0, 0, 0, offset,
                0, c, 0, 0, offset,
                0, 0, c, 0, offset,
                0, 0, 0, 1, 0 };
    }
}
