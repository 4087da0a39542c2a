// Stand-in for GPUImage's filter base class: with no renderer, a filter is at most a ColorMatrix.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageFilter {

    public GPUImageFilter() {
    }

    /** The colour transform that GPUImage draws with, or null to leave the picture unchanged. */
    public ColorMatrix getColorMatrix() {
        return null;
    }
}
