// Stand-in for GPUImage's hue filter: rotates hue by the given degrees as a ColorMatrix
// (the luminance-preserving rotation of SVG's feColorMatrix hueRotate).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageHueFilter extends GPUImageFilter {

    private float mHue;

    public GPUImageHueFilter(float hue) {
        mHue = hue;
    }

    public void setHue(float hue) {
        mHue = hue;
    }

    /**
     * GPUImage rotates hue in YIQ space, so colours here differ slightly from it.
     */
    @Override
    public ColorMatrix getColorMatrix() {
        double r = Math.toRadians(mHue);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        return new ColorMatrix(new float[] {
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0, 0,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0, 0,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0, 0,
                0, 0, 0, 1, 0 });
    }
}
