/*
 * STAND-IN, not the GPUImage library. The real jp.co.cyberagent.android.gpuimage (GPUImage for
 * Android 1.x) renders filters with OpenGL ES shaders, which do not run on the JVM under
 * Robolectric. These classes keep the names and constructors the app uses and apply each filter
 * on the CPU instead, as a colour matrix over the bitmap's pixels, so a filtered photo still
 * depends on the photo. Replace with the real library for a device build.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Scales the red, green and blue channels separately; 1 leaves a channel as it is.
 */
public class GPUImageRGBFilter extends GPUImageFilter {

    private final float mRed;
    private final float mGreen;
    private final float mBlue;

    public GPUImageRGBFilter(float red, float green, float blue) {
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }

    @Override
    float[] getColorMatrix() {
        return new float[] {
                mRed, 0, 0, 0, 0,
                0, mGreen, 0, 0, 0,
                0, 0, mBlue, 0, 0,
                0, 0, 0, 1, 0 };
    }
}
