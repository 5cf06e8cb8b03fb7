/*
 * STAND-IN, not the GPUImage library. The real jp.co.cyberagent.android.gpuimage (GPUImage for
 * Android 1.x) renders filters with OpenGL ES shaders, which do not run on the JVM under
 * Robolectric. These classes keep the names and constructors the app uses and apply each filter
 * on the CPU instead, as a colour matrix over the bitmap's pixels, so a filtered photo still
 * depends on the photo. Replace with the real library for a device build.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Moves colours towards (below 1) or away from (above 1) their grey luminance. Saturation runs
 * from 0, grey, to 2; 1 leaves the image as it is.
 */
public class GPUImageSaturationFilter extends GPUImageFilter {

    private final float mSaturation;

    public GPUImageSaturationFilter(float saturation) {
        mSaturation = saturation;
    }

    @Override
    float[] getColorMatrix() {
        float s = mSaturation;
        float r = GPUImageGrayscaleFilter.LUMINANCE_R * (1f - s);
        float g = GPUImageGrayscaleFilter.LUMINANCE_G * (1f - s);
        float b = GPUImageGrayscaleFilter.LUMINANCE_B * (1f - s);
        return new float[] {
                r + s, g, b, 0, 0,
                r, g + s, b, 0, 0,
                r, g, b + s, 0, 0,
                0, 0, 0, 1, 0 };
    }
}
