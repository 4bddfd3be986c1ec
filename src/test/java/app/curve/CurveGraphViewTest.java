/*
 * Checks CurveGraphView by running its render thread on the test thread against a SurfaceHolder
 * that hands out a Canvas over one Bitmap. Pixels are then sampled at places worked out from the
 * config's margins and sizes. CurveInterpolator is also checked directly, on points where a plain
 * cubic would overshoot. render loops until the animation reports full progress, so the frame
 * examined is the finished one.
 */
package app.curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import interpolation.CurveInterpolator;
import legend.LegendStyle;
import model.ChartAnimation;
import model.ChartConfig;
import model.DataSeries;

/** The chart: where CurveGraphView's frame puts values, and the curve through the points. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurveGraphViewTest {

    /**
     * Chart point (x, y) is drawn at (marginLeft + x, height - marginBottom - y); a value v at
     * index j at x = j * plotWidth / (n - 1) (whole pixels), y = plotHeight * v / yMax.
     */
    @Test
    public void frameMapsValuesToPixels() {
        // Margins bottom 100, top 10, left 100, right 30, paddings 10 and 100, as the app sets.
        ChartConfig config = new ChartConfig(100, 10, 100, 30, 10, 100, 10, 2, new String[]{"a", "b", "c"},
                Arrays.asList(new DataSeries("s", Color.RED, new float[]{0, 5, 10})));
        // One millisecond of animation lets progress reach 1 within a few frames, which render
        // asserts.
        config.setAnimation(new ChartAnimation(1, 1));
        config.setLegend(new LegendStyle());
        CurveGraphView view = new CurveGraphView(RuntimeEnvironment.getApplication(), config);
        // 530 − 100 − 30 leaves 400, and less the horizontal padding of 100 that gives 300 wide.
        // 520 − 100 − 10 leaves 410, and less the vertical padding of 10 that gives 400 high.
        view.layout(0, 0, 530, 520); // plot 300 x 400
        Bitmap frame = render(view);

        for (int j = 0; j < 3; j++) {
            // With yMax 10 over 400 pixels, y = 40 v, so values 0, 5 and 10 land on rows 420, 220
            // and 20. x = 150 j, counted from column 100.
            assertEquals("point " + j, Color.RED, frame.getPixel(100 + 150 * j, 420 - 200 * j));
        }
        // The three points are collinear, so every slope the interpolator picks is 5/150 and the
        // curve is straight. At column 175 (chart x 75) it is at value 2.5, chart y 100, row 320,
        // and row 319 lies on the drawn line.
        assertEquals("curve", Color.RED, frame.getPixel(175, 319));
        // A y step of 2 up to 10 gives five grid lines, at values 2 to 10, that is chart y 80 n.
        // They are sampled just right of the y axis.
        for (int n = 1; n <= 5; n++) {
            assertEquals("grid " + n, Color.LTGRAY, frame.getPixel(105, 420 - 80 * n));
        }
        assertEquals("x axis", Color.GRAY, frame.getPixel(300, 420));
        assertEquals("y axis", Color.GRAY, frame.getPixel(100, 200));
        // The swatch's column moves with the label's measured width, so textWidth measures "s" at
        // the legend's text size.
        assertEquals("legend swatch", Color.RED, frame.getPixel(470 - textWidth("s"), 30));
        // Row 10, in the top margin and away from curve and legend, shows only the background
        // colour.
        assertEquals(Color.parseColor("#fcfaf4"), frame.getPixel(300, 10));
    }

    @Test
    public void backgroundOfTheViewsOwnSizeIsDrawn() {
        // ChartConfig always answers -1 for the background, so an anonymous subclass supplies a
        // drawable of the app.
        int id = www.bceao.bceao.R.drawable.round_corner_button;
        Bitmap image = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
        ChartConfig config = new ChartConfig(0, 0, 0, 0, 0, 0, 10, 10, new String[]{"a", "b"},
                Arrays.asList(new DataSeries("s", Color.RED, new float[]{0, 0}))) {
            @Override
            public int getBackgroundResource() { return id; }
        };
        config.setAnimation(new ChartAnimation(1, 1));
        CurveGraphView view = new CurveGraphView(RuntimeEnvironment.getApplication(), config);
        // The view is laid out at the image's own size, so its centre pixel matches the image's
        // only if the background is drawn unscaled. With zero margins and values of 0, the curve
        // stays on the bottom edge, away from the centre.
        view.layout(0, 0, image.getWidth(), image.getHeight());
        int x = image.getWidth() / 2, y = image.getHeight() / 2;
        assertEquals(Integer.toHexString(image.getPixel(x, y)), Integer.toHexString(render(view).getPixel(x, y)));
    }

    @Test
    public void curveGoesThroughEveryPointWithoutOvershoot() {
        float[] x = {0, 63, 126, 189, 252};
        // The flat 40, 40 segment and the peak at 300 are where an unlimited cubic would
        // overshoot.
        float[] y = {20, 40, 40, 300, 100};
        CurveInterpolator curve = CurveInterpolator.create(x, y);
        for (int i = 0; i < x.length; i++) {
            assertEquals(y[i], curve.valueAt(x[i]), 1e-3);
        }
        for (float at = 0; at <= 252; at++) {
            // Segments are 63 wide; capping the index at 3 keeps at = 252 in the last segment.
            int i = Math.min((int) (at / 63), 3);
            float v = curve.valueAt(at);
            assertTrue("at " + at, v >= Math.min(y[i], y[i + 1]) - 1e-3 && v <= Math.max(y[i], y[i + 1]) + 1e-3);
        }
        // 90 lies in the flat segment 63–126, where d is 0 and both end slopes are set to 0, so
        // the Hermite sum is exactly 40.
        assertEquals(40, curve.valueAt(90), 1e-4);
        assertEquals(20, curve.valueAt(-5), 0);
        assertEquals(100, curve.valueAt(300), 0);
    }

    private static int textWidth(String text) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(new LegendStyle().getTextSize());
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /** Runs the view's render thread here on a Bitmap surface until its animation has ended. */
    private static Bitmap render(CurveGraphView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // One-element arrays let the anonymous holder reach the thread, which is created after it,
        // and count frames.
        CurveGraphView.RenderThread[] thread = new CurveGraphView.RenderThread[1];
        int[] frames = {0};
        SurfaceHolder holder = new SurfaceHolder() {
            public void addCallback(Callback callback) {}
            public void removeCallback(Callback callback) {}
            public boolean isCreating() { return false; }
            public void setType(int type) {}
            public void setFixedSize(int width, int height) {}
            public void setSizeFromLayout() {}
            public void setFormat(int format) {}
            public void setKeepScreenOn(boolean screenOn) {}
            public Canvas lockCanvas() { return new Canvas(bitmap); }
            public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
            public Surface getSurface() { return null; }
            public Rect getSurfaceFrame() { return null; }
            public void unlockCanvasAndPost(Canvas canvas) {
                // Each posted frame decides whether run loops again. It stops once progress
                // reaches 1, or after 1000 frames, so a stuck animation fails the progress
                // assertion instead of hanging.
                thread[0].running = thread[0].progress < 1f && ++frames[0] < 1000;
            }
        };
        // run is called directly instead of start, so every frame is drawn synchronously before
        // render returns.
        thread[0] = view.new RenderThread(holder, view.getContext());
        thread[0].run();
        assertEquals(1f, thread[0].progress, 0);
        return bitmap;
    }
}
