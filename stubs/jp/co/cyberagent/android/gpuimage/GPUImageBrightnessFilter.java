/*
 * STAND-IN, not the GPUImage library. The real jp.co.cyberagent.android.gpuimage (GPUImage for
 * Android 1.x) renders filters with OpenGL ES shaders, which do not run on the JVM under
 * Robolectric. These classes keep the names and constructors the app uses and apply each filter
 * on the CPU instead, as a colour matrix over the bitmap's pixels, so a filtered photo still
 * depends on the photo. Replace with the real library for a device build.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Adds brightness, from -1 to 1, to every colour channel; 0 leaves the image as it is.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {

    private final float mBrightness;

    public GPUImageBrightnessFilter(float brightness) {
        mBrightness = brightness;
    }

    @Override
    float[] getColorMatrix() {
        float b = mBrightness;
        return new float[] {
                1, 0, 0, 0, b,
                0, 1, 0, 0, b,
                0, 0, 1, 0, b,
                0, 0, 0, 1, 0 };
    }
}
