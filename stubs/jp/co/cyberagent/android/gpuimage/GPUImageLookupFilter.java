// Stand-in for GPUImage's lookup-table filter: no table lookup here, so the picture stays unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageLookupFilter extends GPUImageFilter {

    public void setBitmap(Bitmap lookup) {
    }
}
