// Stand-in for GPUImage's emboss filter: a convolution, not a ColorMatrix, so the picture stays unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageEmbossFilter extends GPUImageFilter {
}
