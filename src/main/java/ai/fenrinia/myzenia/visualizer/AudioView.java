/*
 * Turns FFT bytes into 32 bar heights and draws them. setWaveData reduces each group of frequency
 * bins to its peak magnitude, scales it to 0..1 in lumps, and calls invalidate to schedule onDraw.
 * onDraw draws each bar upward from the vertical center with upShowStyle and downward with
 * downShowStyle. By default only the hollow bars above the center are drawn.
 */
package ai.fenrinia.myzenia.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 频谱视图：把 Visualizer 的 FFT 数据按频段画成方块，中线以上和以下各用一种样式
 */
public class AudioView extends View {

    // 频段（方块）数
    public static final int LUMP_COUNT = 32;
    // FFT 实部、虚部都是 -128..127，幅度最大约 128 * sqrt(2)
    public static final float MAX_MAGNITUDE = 181f;

    public ShowStyle upShowStyle = ShowStyle.STYLE_HOLLOW_LUMP;
    public ShowStyle downShowStyle = ShowStyle.STYLE_NOTHING;
    // 每个频段的幅度，0..1
    public float[] lumps = new float[LUMP_COUNT];
    public Paint lumpPaint;

    public AudioView(Context context) {
        super(context);
        init();
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        lumpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lumpPaint.setColor(Color.parseColor("#4FC3F7"));
        lumpPaint.setStrokeWidth(2f);
    }

    /**
     * @param upShowStyle   中线以上的样式
     * @param downShowStyle 中线以下的样式
     */
    public void setShowStyle(ShowStyle upShowStyle, ShowStyle downShowStyle) {
        this.upShowStyle = upShowStyle;
        this.downShowStyle = downShowStyle;
        invalidate();
    }

    /**
     * @param fft Visualizer.getFft 格式：[0] 直流实部，[1] 奈奎斯特实部，之后每两字节为第 k 个频点的实部、虚部
     */
    public void setWaveData(byte[] fft) {
        // With fewer than 4 bytes there is no complete bin after DC and Nyquist, so the previous
        // bars stay on screen.
        if (fft == null || fft.length < 4) {
            return;
        }
        // Each bin occupies two bytes. Index 0 pairs the DC and Nyquist values and is skipped
        // below.
        int bins = fft.length / 2;
        // Example: 1024 bytes gives 512 bins and (512 − 1) / 32 = 15 bins per bar, so bar i covers
        // bins 1+15i to 15+15i and bins above 480 are not shown. Below 66 bytes the division gives
        // 0, and Math.max keeps one bin per bar.
        int binsPerLump = Math.max(1, (bins - 1) / LUMP_COUNT);
        for (int i = 0; i < LUMP_COUNT; i++) {
            float max = 0f;
            for (int j = 0; j < binsPerLump; j++) {
                int k = 1 + i * binsPerLump + j;
                // With few bins, the later bars run past the data and stay at 0.
                if (k >= bins) {
                    break;
                }
                // The bytes are signed, so for example real 127 and imaginary −128 give about
                // 180.3, which divided by 181 is about 0.996.
                float magnitude = (float) Math.hypot(fft[2 * k], fft[2 * k + 1]);
                if (magnitude > max) {
                    max = magnitude;
                }
            }
            // The bar takes the peak, not the average. Real −128 and imaginary −128 give 181.02,
            // just over MAX_MAGNITUDE, which the min clamps to 1.
            lumps[i] = Math.min(1f, max / MAX_MAGNITUDE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bars grow from the middle, so a full-scale value of 1 reaches the top or bottom edge.
        float centerY = getHeight() / 2f;
        float lumpWidth = getWidth() / (float) LUMP_COUNT;
        // Example: a 320-pixel width gives 10-pixel slots and a 1.25-pixel gap on each side, so
        // bar 0 spans 1.25 to 8.75.
        float gap = lumpWidth / 8f;
        for (int i = 0; i < LUMP_COUNT; i++) {
            float height = lumps[i] * centerY;
            float left = i * lumpWidth + gap;
            float right = (i + 1) * lumpWidth - gap;
            drawLump(canvas, upShowStyle, left, centerY - height, right, centerY);
            drawLump(canvas, downShowStyle, left, centerY, right, centerY + height);
        }
    }

    public void drawLump(Canvas canvas, ShowStyle style, float left, float top, float right, float bottom) {
        // Styles must not be null, because switching on a null enum throws NullPointerException.
        switch (style) {
            case STYLE_HOLLOW_LUMP:
                lumpPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(left, top, right, bottom, lumpPaint);
                break;
            case STYLE_NOTHING:
            default:
                break;
        }
    }

    public enum ShowStyle {
        // 空心方块
        STYLE_HOLLOW_LUMP,
        // 不画
        STYLE_NOTHING
    }
}
