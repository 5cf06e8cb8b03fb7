/*
 * STAND-IN, not the GPUImage library. The real jp.co.cyberagent.android.gpuimage (GPUImage for
 * Android 1.x) renders filters with OpenGL ES shaders, which do not run on the JVM under
 * Robolectric. These classes keep the names and constructors the app uses and apply each filter
 * on the CPU instead, as a colour matrix over the bitmap's pixels, so a filtered photo still
 * depends on the photo. Replace with the real library for a device build.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Brown-toned old-photo look; intensity 1 is the full effect.
 */
public class GPUImageSepiaFilter extends GPUImageColorMatrixFilter {

    public GPUImageSepiaFilter() {
        this(1.0f);
    }

    public GPUImageSepiaFilter(float intensity) {
        super(intensity, new float[] {
                0.3588f, 0.7044f, 0.1368f, 0.0f,
                0.2990f, 0.5870f, 0.1140f, 0.0f,
                0.2392f, 0.4696f, 0.0912f, 0.0f,
                0f, 0f, 0f, 1.0f });
    }
}
