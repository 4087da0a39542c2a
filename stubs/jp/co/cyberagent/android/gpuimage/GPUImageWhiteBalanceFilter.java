// Stand-in for GPUImage's white balance filter: not done here, so the picture stays unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageWhiteBalanceFilter extends GPUImageFilter {

    public GPUImageWhiteBalanceFilter(float temperature, float tint) {
    }
}
