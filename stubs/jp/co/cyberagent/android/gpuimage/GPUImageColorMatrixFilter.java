/*
 * STAND-IN, not the GPUImage library. The real jp.co.cyberagent.android.gpuimage (GPUImage for
 * Android 1.x) renders filters with OpenGL ES shaders, which do not run on the JVM under
 * Robolectric. These classes keep the names and constructors the app uses and apply each filter
 * on the CPU instead, as a colour matrix over the bitmap's pixels, so a filtered photo still
 * depends on the photo. Replace with the real library for a device build.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Multiplies each colour by a 4x4 matrix, mixed with the original colour by intensity. Row i of
 * the matrix (elements 4i to 4i+3) gives output channel i (red, green, blue, alpha) from the input
 * red, green, blue and alpha.
 */
public class GPUImageColorMatrixFilter extends GPUImageFilter {

    private final float mIntensity;
    private final float[] mColorMatrix;

    public GPUImageColorMatrixFilter(float intensity, float[] colorMatrix) {
        mIntensity = intensity;
        mColorMatrix = colorMatrix;
    }

    @Override
    float[] getColorMatrix() {
        float[] m = new float[20];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                m[row * 5 + col] = mColorMatrix[row * 4 + col];
            }
        }
        return mixWithIdentity(m, mIntensity);
    }
}
