/*
 * Draws line charts of one or more data series on a SurfaceView from a background thread. The view
 * registers itself as its own surface callback, and surfaceCreated starts a RenderThread. That
 * thread reads the view size once, loads per-series icon bitmaps and a scaled background, then
 * loops: it locks the canvas, draws background, grid, axes, ticks, labels, fills, curves and
 * legend, and posts the frame. A drawing flag gates the loop: touch events set it, a static chart
 * clears it in its first frame, an animated one clears it when progress reaches 1, and while it is
 * clear the thread polls every 100 ms. surfaceDestroyed stops the thread and joins it.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import drawing.ChartCanvas;
import setup.ViewInitializer;
import path.ChartPath;
import interpolation.CurveInterpolator;
import legend.LegendStyle;
import model.ChartConfig;

import java.util.WeakHashMap;

public class CurveGraphView extends SurfaceView implements SurfaceHolder.Callback{

	private SurfaceHolder holder;
	private RenderThread thread;
	/**
	 * Static, so a single monitor is shared by every instance of this view; it orders touch writes
	 * to the drawing flag against each frame's drawing.
	 */
	private static final Object LOCK = new Object();
	private ChartConfig config;
	/**
	 * Reassigned for each series in every draw pass, so it only holds the most recently drawn
	 * series' curve.
	 */
	private CurveInterpolator curve = null;
	
	public CurveGraphView(Context context, ChartConfig config) {
		super(context);
		this.config = config;
		init(context, config);
	}

	private void init(Context context, ChartConfig config) {
		// Registering the callback is what makes surfaceCreated and surfaceDestroyed start and
		// stop the render thread.
		ViewInitializer.of(config).initialize();
		holder = getHolder();
		holder.addCallback(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int action = event.getAction();
		// Before the surface exists there is no thread to wake, so touches are left unhandled.
		if(thread == null) return false;
		
		switch (action) {
		// Down, move and up all do the same thing: they set drawing so the idle loop renders
		// again, and they return true to consume the gesture.
		case MotionEvent.ACTION_DOWN: {
			synchronized (LOCK) {
				thread.drawing = true;
				return true;
			}
		}
		case MotionEvent.ACTION_MOVE: {
			synchronized (LOCK) {
				thread.drawing = true;
				return true;
			}
		}
		case MotionEvent.ACTION_UP: {
			synchronized (LOCK) {
				thread.drawing = true;
				return true;
			}
		}
		default:
			// Other actions fall back to the default SurfaceView handling and do not trigger a
			// redraw.
			return super.onTouchEvent(event);
		}

	}

	/**
	 * Left empty: width, height and the derived plot sizes are fixed when the thread is built, so
	 * they only change when the surface is destroyed and created again.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only one render thread per view; a repeated create while a thread is alive does nothing.
		if(thread == null){
			thread = new RenderThread(this.holder, getContext());
			thread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(thread != null){
			// The thread exits after its current loop pass, which is waited for, so it never locks
			// the gone surface. Dropping the reference lets the next surfaceCreated start a fresh
			// thread, which re-reads the size, reloads the bitmaps and restarts any animation from
			// zero.
			thread.setRunning(false);
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
		
	}

	/**
	 * Owns all drawing state. Geometry fields are computed at construction from the view's current
	 * size and the config margins, and paints are rebuilt at the start of run.
	 */
	class RenderThread extends Thread {
		/**
		 * Volatile so that setRunning, called from the UI thread, is seen by the loop.
		 */
		volatile boolean running = true;
		boolean animated = false;
		boolean fillEnabled = false;
		/**
		 * Starts true so the first frame is always drawn; touches set it again, and updateProgress
		 * or the animated draw methods clear it.
		 */
		boolean drawing = true;
		Matrix matrix = new Matrix();
		/**
		 * Stays -1 until run records the start of the animation clock.
		 */
		long startTime = -1l;
		int animMode = 0;
		/**
		 * Read when the thread object is created in surfaceCreated, so it is the size of the view
		 * at that moment.
		 */
		int height = getHeight();
		int width = getWidth();
		int plotWidth = width - (config.getMarginLeft() + config.getMarginRight() + config.getHorizontalPadding()); // this excludes the margins and the horizontal padding
		int plotHeight = height - (config.getMarginBottom() + config.getMarginTop() + config.getVerticalPadding()); // this excludes the margins and the vertical padding
		int innerWidth = width - (config.getMarginLeft() + config.getMarginRight()); // this excludes the margins but it includes the paddings
		int innerHeight = height - (config.getMarginBottom() + config.getMarginTop()); // this excludes the margins but it includes the paddings
		/**
		 * Fraction of the animation done, from 0 to 1; it scales how far each curve and fill
		 * extends to the right.
		 */
		float progress = 0f;
		Paint curvePaint = new Paint();
		Paint pointPaint = new Paint();
		Paint fillPaint = new Paint();
		Paint axisPaint = new Paint();
		Paint gridPaint = new Paint();
		Paint labelPaint = new Paint();
		SurfaceHolder surfaceHolder;
		Context context;
		/**
		 * Keyed by series index; only series with an icon resource other than -1 get an entry, and
		 * the draw methods fall back to circles when the lookup is null.
		 */
		WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>();
		Bitmap background = null;
        
		public RenderThread(SurfaceHolder holder, Context context) {
			surfaceHolder = holder;
			this.context = context;
			int n = config.getSeries().size();
			for(int i = 0; i < n; i++){
				// -1 marks a series with no icon.
				if(config.getSeries().get(i).getIconResource() != -1){
					bitmapCache.put(i, BitmapFactory.decodeResource(getResources(), config.getSeries().get(i).getIconResource()));
				}else{
					if(bitmapCache.get(i) != null){
						bitmapCache.remove(i);
					}
				}
			}
			// The background is decoded once and stretched to the full view, margins included, so
			// the draw loop can blit it at 0,0.
			if(config.getBackgroundResource() != -1) {
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), config.getBackgroundResource());
				background = Bitmap.createScaledBitmap(bmp, width, height, true);
				// At the same size the scaled bitmap is bmp itself, which is still drawn.
				if(background != bmp) bmp.recycle();
			}
			
		}

		/**
		 * Example: a duration of 2000 ms and 500 ms elapsed gives progress 0.25; after 2000 ms
		 * elapsed is clamped, so progress stays exactly 1f, which the draw methods compare
		 * against.
		 */
		private void updateProgress(){
			if (animated) {
				long now = System.currentTimeMillis();
				long elapsed = now - startTime;
				long duration = config.getAnimation().getDuration();
				if (elapsed >= duration) {
					elapsed = duration;
				}
				progress = ((float) elapsed) / duration;
			} else {
				// Without animation a single frame is enough; the current pass still draws it, and
				// the loop then idles until a touch.
				drawing = false;
			}
		}
		
		private void drawGridLines(ChartCanvas chart){
        	int n = 1;
            // Starts at step 1 because the step-0 line would lie on the horizontal axis. Example:
            // plotHeight 400, step 10, max 50 gives lines at 80, 160, 240, 320 and 400.
            while(config.getYStep() * n <= config.getYMax()){
            	float y = (plotHeight * config.getYStep()  * n) / config.getYMax();
            	// Grid lines span innerWidth, which includes the horizontal padding, while data
            	// points only reach plotWidth.
            	chart.drawLine(0, y, innerWidth, y, gridPaint);
            	n++;
            }
		}
		
		private void drawSeries(ChartCanvas chart){
			if (animated) {
				drawAnimatedSeries(chart);
            }else{
            	drawStaticSeries(chart);
            }
		}
		
		/**
		 * Drawn on the raw canvas rather than through ChartCanvas, so the coordinates are screen
		 * pixels: the box sits 30 px from the right edge and 10 px from the top.
		 */
		private void drawLegend(Canvas canvas){
			LegendStyle legend = config.getLegend();
			if(legend == null) return;
			
        	int swatchSize = legend.getColorSize();
        	int rowHeight = legend.getItemHeight();
        	int legendPadding = legend.getPadding();
        	int spaceBetweenSquareAndText = legend.getSpacing();
        	int spaceBetweenLegends = legend.getSpacing();
        	int textSize = legend.getTextSize();
        	
        	// Column width comes from the widest label, and textHeight is the height of that same
        	// label, used to centre text in each row.
        	int textHeight = 0;
        	int textWidth = 0;
        	Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        	paint.setColor(Color.parseColor("#330000"));
        	paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            
            Paint swatchPaint = new Paint();
            swatchPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            swatchPaint.setAntiAlias(true);
            swatchPaint.setFilterBitmap(true);
            swatchPaint.setColor(Color.parseColor("#330000"));
            swatchPaint.setStrokeWidth(3);
            swatchPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            
            Paint textPaint = new Paint();
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.BLACK);
            
            int n = config.getSeries().size();
            for(int i = 0; i < n; i++){
            	String legendText = config.getSeries().get(i).getLabel();
            	Rect bounds = new Rect();
            	textPaint.getTextBounds(legendText, 0, legendText.length(), bounds);
            	
            	if(bounds.width() > textWidth){
            		textWidth = bounds.width();
            		textHeight = bounds.height();
            	}
            	legendText = config.getSeries().get(i).getLabel();
            }
        	
            String legendText = config.getSeries().get(0).getLabel();
            int legendWidth = textWidth + spaceBetweenSquareAndText + swatchSize;
            // Rows are never shorter than the text. Example: 3 series, row height 20, spacing 5
            // gives a box height of 3*20 + 2*5 = 70, plus twice the padding.
            if(rowHeight <= textHeight) rowHeight = textHeight; // the rowHeight can be bigger or less than textHeight. 
            int boxHeight = (n * rowHeight) + ((n - 1) * spaceBetweenLegends);
            canvas.drawRect(width - 30 - legendWidth - legendPadding*2, 10, width - 30, 10 + boxHeight + legendPadding*2, paint);
            
            for(int i = 0; i < n; i++){
        		swatchPaint.setColor(config.getSeries().get(i).getColor());
            	// The swatch runs from the left inner edge to spacing+textWidth short of the right
            	// inner edge, so it is exactly swatchSize wide and one row tall.
            	canvas.drawRect(width - 30 - legendWidth - legendPadding, 10 + (i * rowHeight) + (i * spaceBetweenLegends) + legendPadding, width - 30 - textWidth - legendPadding - spaceBetweenSquareAndText, 10 + ((i + 1) * rowHeight) + (i * spaceBetweenLegends) + legendPadding, swatchPaint);
        		// The baseline sits half a row plus half the text height below the row top, which
        		// centres the text in the row.
        		canvas.drawText(config.getSeries().get(i).getLabel(), width - 30 - textWidth - legendPadding, 10 + (textHeight / 2) + (i * rowHeight) + rowHeight/2 + (i * spaceBetweenLegends) + legendPadding, textPaint);
            }
			
		}
		
		/**
		 * fillEnabled mirrors config.isFilled as read at the start of run; the fill methods check
		 * isFilled again before painting.
		 */
		private void drawFills(ChartCanvas chart){
			if (fillEnabled){
	            if (animated) {
	            	drawFilledAnimated(chart);
	            } else {
	            	drawFilledStatic(chart);
	            }
            }
		}
		
		private void drawFilledAnimated(ChartCanvas chart){
			boolean filled = config.isFilled();
            int n = config.getSeries().size();
            for (int i = 0; i < n; i++) {

                ChartPath cp = new ChartPath(width, height, config.getMarginLeft(), config.getMarginBottom());
                // plotWidth and the value count are both ints, so this division truncates before
                // becoming a float. Example: 500 px and 7 values gives 500/6 = 83, so points sit
                // at 0, 83, ..., 498 and all x positions are whole numbers.
                float period = plotWidth / (config.getSeries().get(i).getValues().length - 1);
                float[] pointX = computeXs(period, i);
                float[] pointY = computeYs(i);
                curve = CurveInterpolator.create(pointX, pointY);

                curvePaint.setColor(config.getSeries().get(i).getColor());
                pointPaint.setColor(config.getSeries().get(i).getColor());
                boolean first = true;

                float rightX = 0.0f;

                // Steps through the full x range one unit at a time but places each sample at
                // x*progress, so at progress 0.5 the outline covers only the left half, from 0 to
                // lastX/2.
                for (float x = pointX[0]; x <= pointX[pointX.length - 1]; x++) {
                    if (first) {
                        cp.moveTo(x, curve.valueAt(x));
                        first = false;
                    } else {
                        // After the loop rightX holds lastX*progress, the right end of the drawn
                        // part, which the closing edges start from.
                        rightX = x * progress;
                        cp.lineTo(rightX, curve.valueAt(rightX));
                    }
                }
                if (filled) {
                    // in mode 2 the fill reaches one step further, capped at the plot width
                    if (animMode == 2) {
                        rightX = rightX + (period * progress);
                        if (rightX >= plotWidth) {
                            rightX = plotWidth;
                        }
                    }
                    // Closing down to y 0 and back to the origin turns the partial curve into a
                    // region above the x axis that can be filled.
                    cp.lineTo(rightX, 0);
                    cp.lineTo(0.0f, 0.0f);

                    Paint paint = new Paint();
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(config.getSeries().get(i).getColor());

                    chart.getCanvas().drawPath(cp, paint);
                }

                // Once the animation has reached its end this frame is the last one; the loop then
                // idles until a touch.
                if (progress == 1f) {
                    drawing = false;
                }
            }
		}
		
		/**
		 * Fills the full curve of each series with the series colour, with no progress scaling.
		 */
		private void drawFilledStatic(ChartCanvas chart){
			boolean filled = config.isFilled();
            int n = config.getSeries().size();
            for (int i = 0; i < n; i++) {

                ChartPath cp = new ChartPath(width, height, config.getMarginLeft(), config.getMarginBottom());

                float period = plotWidth / (config.getSeries().get(i).getValues().length - 1);

                float[] pointX = computeXs(period, i);
                float[] pointY = computeYs(i);

                curve = CurveInterpolator.create(pointX, pointY);

                curvePaint.setColor(config.getSeries().get(i).getColor());
                pointPaint.setColor(config.getSeries().get(i).getColor());

                curve = CurveInterpolator.create(pointX, pointY);

                boolean first = true;
                // The first pass moves to x 0; each later pass adds x+1, so the outline ends
                // exactly at lastX, which is a whole number because period was truncated.
                for (float x = pointX[0]; x < pointX[pointX.length - 1]; x++) {
                    if (first) {
                        cp.moveTo(x, curve.valueAt(x));
                        first = false;
                    } else {
                        cp.lineTo(x + 1.0f, curve.valueAt(x + 1.0f));
                    }
                }

                if (filled) {
                    // Drops to the baseline under the last point and returns to the origin to
                    // close the fill region.
                    cp.lineTo(pointX[pointX.length - 1], 0.0f);
                    cp.lineTo(0.0f, 0.0f);

                    Paint paint = new Paint();
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(config.getSeries().get(i).getColor());

                    chart.getCanvas().drawPath(cp, paint);
                }
            }
		}
	
		/**
		 * Same outline as drawFilledAnimated, stroked instead of filled, plus data markers that
		 * appear as progress grows.
		 */
		private void drawAnimatedSeries(ChartCanvas chart){
			
            int n = config.getSeries().size();
            for (int i = 0; i < n; i++) {

                ChartPath cp = new ChartPath(width, height, config.getMarginLeft(), config.getMarginBottom());

                float period = plotWidth / (config.getSeries().get(i).getValues().length - 1);
                // Uses the value count of series 0 for every series. Example: 7 values at progress
                // 0.5 gives a limit of 3.5, so markers 0 through 4 are drawn.
                float limit = config.getSeries().get(0).getValues().length * progress;

                float[] pointX = computeXs(period, i);
                float[] pointY = computeYs(i);

                curve = CurveInterpolator.create(pointX, pointY);

                curvePaint.setColor(config.getSeries().get(i).getColor());
                pointPaint.setColor(config.getSeries().get(i).getColor());
                
            	Bitmap bitmap = bitmapCache.get(i);

                boolean first = true;

                for (float x = pointX[0]; x <= pointX[pointX.length - 1]; x++) {
                    if (first) {
                        cp.moveTo(x, curve.valueAt(x));
                        first = false;
                    } else {
                        // Samples are squeezed into the range 0..lastX*progress, so the curve
                        // grows rightwards as the animation runs.
                        cp.lineTo(x * progress, curve.valueAt(x * progress));
                    }
                }
                // The curve is stroked before the markers, so markers are painted over it.
                chart.getCanvas().drawPath(cp, curvePaint);
                
                // Indexes beyond this series' own length are skipped, which matters when series 0
                // has more values than series i.
                for (int j = 0; j < limit + 1; j++) {
                    if (j < config.getSeries().get(i).getValues().length) {
                    	if(bitmap == null){
                    		chart.drawCircle(pointX[j], pointY[j], 4, pointPaint);
                    	}else{
                    		chart.drawBitmap(bitmap, pointX[j], pointY[j], null);
                    	}
                    }
                }
                
                if (progress == 1f) {
                    drawing = false;
                }
                
            }
		}
		
		/**
		 * Draws every series at full extent, markers first and the curve on top, unlike the
		 * animated path.
		 */
		private void drawStaticSeries(ChartCanvas chart){
            int n = config.getSeries().size();
            for (int i = 0; i < n; i++) {

                ChartPath cp = new ChartPath(width, height, config.getMarginLeft(), config.getMarginBottom());

                float period = plotWidth / (config.getSeries().get(i).getValues().length - 1);

                float[] pointX = computeXs(period, i);
                float[] pointY = computeYs(i);

                curve = CurveInterpolator.create(pointX, pointY);

                curvePaint.setColor(config.getSeries().get(i).getColor());
                pointPaint.setColor(config.getSeries().get(i).getColor());
            	
            	Bitmap bitmap = bitmapCache.get(i);

                boolean first = true;
                for (float x = pointX[0]; x < pointX[pointX.length - 1]; x++) {
                    if (first) {
                        cp.moveTo(x, curve.valueAt(x));
                        first = false;
                    } else {
                        cp.lineTo(x + 1.0f, curve.valueAt(x + 1.0f));
                    }
                }
                
                // Recomputes the same positions as computeXs and computeYs, using an icon bitmap
                // when one is cached and a radius-4 circle otherwise.
                for (int j = 0; j < config.getSeries().get(i).getValues().length; j++) {
                	float x = period * j;
                	float y = (RenderThread.this.plotHeight * config.getSeries().get(i).getValues()[j]) / config.getYMax();
                	if(bitmap == null){
                		chart.drawCircle(x, y, 4, pointPaint);
                	}else{
                		chart.drawBitmap(bitmap, x, y, null);
                	}
                }
                chart.getCanvas().drawPath(cp, curvePaint);
            }
		}

		/**
		 * One tick per value of series 0, at the same x positions as the points, reaching 10 units
		 * below the axis.
		 */
		private void drawXAxisTicks(ChartCanvas chart){
            float period = plotWidth / (config.getSeries().get(0).getValues().length - 1);
            int n = config.getSeries().get(0).getValues().length;
            for (int i = 0; i < n; i++) {
            	float x = period * i;
                chart.drawLine(x, 0, x, -10, axisPaint);
            }
		}
		
		/**
		 * Positions come from the series-0 spacing, but the count comes from the label array, so
		 * labels and points line up one to one only when both have the same length.
		 */
		private void drawXLabels(ChartCanvas chart){
            float period = plotWidth / (config.getSeries().get(0).getValues().length - 1);
            int n = config.getXLabels().length;
            for (int i = 0; i < n; i++) {
                String label = config.getXLabels()[i];

                labelPaint.measureText(label);
                // labelPaint is shared with drawYLabels, which sets size 20, so the size must be
                // set here before the bounds are measured.
                labelPaint.setTextSize(14f);
                Rect bounds = new Rect();
                labelPaint.getTextBounds(label, 0, label.length(), bounds);
                // Subtracting half the text width centres each label on its tick; the y offset
                // places it below the axis, past the ticks.
                chart.drawText(label, (i * period) - (bounds.width() / 2), -(bounds.height() + 20), labelPaint);
            }
		}
		
		/**
		 * Starts at step 0, unlike the grid, so there is a tick at the origin as well.
		 */
		private void drawYAxisTicks(ChartCanvas chart){
            int n = 0;
            while(config.getYStep() * n <= config.getYMax()){
            	float y = ((RenderThread.this.plotHeight * config.getYStep() * n) / config.getYMax());
            	chart.drawLine(0, y, -10, y, axisPaint);
            	n++;
            }
		}
		
		private void drawYLabels(ChartCanvas chart){
            int n = 0;
            
            while(config.getYStep() * n <= config.getYMax()){
            	// Float.toString always yields a decimal form, so a step of 10 gives labels 0.0,
            	// 10.0, 20.0 and so on.
            	String label = Float.toString(config.getYStep() * n);
            	float y =  (plotHeight * config.getYStep() * n) / config.getYMax();

                labelPaint.measureText(label);
                labelPaint.setTextSize(20f);
                Rect bounds = new Rect();
                labelPaint.getTextBounds(label, 0, label.length(), bounds);
                // Right-aligned 20 units left of the axis, and shifted by half the text height to
                // line up with its tick.
                chart.drawText(label, -(bounds.width() + 20), y - (bounds.height() / 2), labelPaint);
            	
            	n++;
            }
		}
		
		/**
		 * Read once at the start of run; animMode picks the fill variant in drawFilledAnimated,
		 * where mode 2 extends the fill by one step.
		 */
		private void updateAnimationMode(){
    		if (config.getAnimation() != null) {
                animated = true;
                animMode = config.getAnimation().getMode();
            } else {
                animated = false;
            }
		}
		
		private void updateFillMode(){
			if(config.isFilled()){
				fillEnabled = true;
			}else{
				fillEnabled = false;
			}
		}
		
		/**
		 * Point j sits at period*j, so the first point is always at x 0 and the last at
		 * period*(count-1).
		 */
		private float[] computeXs(float period, int sIndex){
            float[] xArray = new float[config.getSeries().get(sIndex).getValues().length];
            for (int j = 0; j < config.getSeries().get(sIndex).getValues().length; j++) {
                xArray[j] = period * j;
            }
            return xArray;
		}
		
		/**
		 * Scales each value linearly so that yMax maps to plotHeight. Example: value 25, yMax 50,
		 * plotHeight 400 gives 200.
		 */
		private float[] computeYs(int sIndex){
			float[] yArray = new float[config.getSeries().get(sIndex).getValues().length];
            for (int j = 0; j < config.getSeries().get(sIndex).getValues().length; j++) {
                yArray[j] = (plotHeight * config.getSeries().get(sIndex).getValues()[j]) / config.getYMax();
            }
            return yArray;
		}
		
		/**
		 * Replaces the default paints created with the fields; the per-series colours set later in
		 * the draw methods overwrite the blue set here.
		 */
		private void initPaints(){
			curvePaint = new Paint();
			curvePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	        curvePaint.setAntiAlias(true);
	        curvePaint.setFilterBitmap(true);
	        curvePaint.setColor(android.graphics.Color.BLUE);
	        curvePaint.setStrokeWidth(3f);
	        curvePaint.setStyle(Paint.Style.STROKE);

	        pointPaint = new Paint();
	        pointPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	        pointPaint.setAntiAlias(true);
	        pointPaint.setFilterBitmap(true);
	        pointPaint.setColor(android.graphics.Color.BLUE);
	        pointPaint.setStrokeWidth(3f);
	        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);

	        fillPaint = new Paint();
	        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	        fillPaint.setAntiAlias(true);
	        fillPaint.setFilterBitmap(true);
	        Shader shader = new LinearGradient(
	                0, 300, 0, 0, Color.BLACK, Color.WHITE, Shader.TileMode.MIRROR);
	        fillPaint.setShader(shader);

	        axisPaint = new Paint();
	        axisPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	        axisPaint.setAntiAlias(true);
	        axisPaint.setFilterBitmap(true);
	        axisPaint.setColor(android.graphics.Color.GRAY);
	        axisPaint.setStrokeWidth(3f);

	        gridPaint = new Paint();
	        gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	        gridPaint.setAntiAlias(true);
	        gridPaint.setFilterBitmap(true);
	        gridPaint.setColor(android.graphics.Color.LTGRAY);
	        gridPaint.setStrokeWidth(3f);
	        gridPaint.setStyle(Paint.Style.STROKE);
	        // Dash pattern of 10 units drawn, 5 units skipped.
	        gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
	        
	        labelPaint = new Paint();
	        labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	        labelPaint.setAntiAlias(true);
	        labelPaint.setColor(android.graphics.Color.BLACK);
		}
		
		/**
		 * Paints and modes are set up on this thread before the loop, and startTime is recorded
		 * just before the first frame so the animation counts from the first render.
		 */
		@Override
		public void run() {
			
	        Log.e("CurveGraphView", "height = " + height);
	        Log.e("CurveGraphView", "width = " + width);
			
	        initPaints();
	        updateAnimationMode();
	        updateFillMode();
	        startTime = System.currentTimeMillis();
	        
			while (running) {
				
				// While idle the thread polls every 100 ms, which also bounds how long
				// setRunning(false) takes to be noticed.
				if(!drawing){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				// lockCanvas can return null when the surface is not ready, which is why the
				// finally block checks for null before posting.
				Canvas canvas = surfaceHolder.lockCanvas();
				ChartCanvas chart = new ChartCanvas(canvas, width, height, config.getMarginLeft(), config.getMarginBottom()); 
				
	            try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Progress is updated before drawing so that every method in this frame sees the
				// same value.
				updateProgress();
				
				// Holding LOCK while drawing means a touch arriving mid-frame waits, and its
				// drawing = true lands after any clear made in this frame, so one more frame
				// follows.
				synchronized (surfaceHolder) {
					synchronized (LOCK) {
						try {
							// Later calls paint over earlier ones: background first, then grid and
							// axes, then fills under the curves, and the legend on top.
							canvas.drawColor(Color.parseColor("#fcfaf4"));
							
							if(background != null) {
								canvas.drawBitmap(background, 0, 0, null);
							}
							
							drawGridLines(chart);
							
				            // axes
				            chart.drawLine(0, 0, 0, innerHeight, axisPaint); // left vertical
				            chart.drawLine(0, 0, innerWidth, 0, axisPaint); // bottom horizontal
				            
				            drawXAxisTicks(chart);
				            drawYAxisTicks(chart);
				            drawXLabels(chart);
				            drawYLabels(chart);
							drawFills(chart);
			            	drawSeries(chart);
					        drawLegend(canvas);
				        } catch (Exception e) {
							e.printStackTrace();
						} finally {
							if(chart.getCanvas() != null)
								surfaceHolder.unlockCanvasAndPost(chart.getCanvas());
						}
					}
				}
			}
		}

		/**
		 * Called from surfaceDestroyed; the loop finishes its current pass before exiting.
		 */
		public void setRunning(boolean run) {
			running = run;
		}
	}
}
