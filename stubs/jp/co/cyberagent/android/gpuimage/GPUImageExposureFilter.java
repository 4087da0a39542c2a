// Stand-in for GPUImage's exposure filter: scales each colour by 2^exposure as a ColorMatrix.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageExposureFilter extends GPUImageFilter {

    private float mExposure;

    public GPUImageExposureFilter(float exposure) {
        mExposure = exposure;
    }

    public void setExposure(float exposure) {
        mExposure = exposure;
    }

    @Override
    public ColorMatrix getColorMatrix() {
        float s = (float) Math.pow(2, mExposure);
        ColorMatrix m = new ColorMatrix();
        m.setScale(s, s, s, 1);
        return m;
    }
}
