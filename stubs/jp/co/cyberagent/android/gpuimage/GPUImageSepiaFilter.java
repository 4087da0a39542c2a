// Stand-in for GPUImage's sepia filter: a sepia ColorMatrix blended with the identity by intensity.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageSepiaFilter extends GPUImageFilter {

    /**
     * These weights differ from the sepia matrix GPUImage itself uses, so tones won't match it
     * exactly.
     */
    private static final float[] SEPIA = {
            0.393f, 0.769f, 0.189f,
            0.349f, 0.686f, 0.168f,
            0.272f, 0.534f, 0.131f };

    private float mIntensity = 1.0f;

    public void setIntensity(float intensity) {
        mIntensity = intensity;
    }

    @Override
    public ColorMatrix getColorMatrix() {
        float[] a = new float[20];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                float identity = row == col ? 1 : 0;
                a[row * 5 + col] = identity + mIntensity * (SEPIA[row * 3 + col] - identity);
            }
        }
        a[18] = 1;
        return new ColorMatrix(a);
    }
}
