package drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws on a Canvas in chart coordinates: x to the right and y upwards from an origin placed
 * originX from the left edge and originY above the bottom edge.
 */
public class ChartCanvas {

	private Canvas canvas;
	private int height;
	private int originX;
	private int originY;

	/** canvas may be null (no surface to draw on): only getCanvas may then be called. */
	public ChartCanvas(Canvas canvas, int width, int height, int originX, int originY) {
		this.canvas = canvas;
		this.height = height;
		this.originX = originX;
		this.originY = originY;
	}

	public Canvas getCanvas() { return canvas; }

	private float toX(float x) { return originX + x; }

	private float toY(float y) { return height - originY - y; }

	public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
		canvas.drawLine(toX(startX), toY(startY), toX(stopX), toY(stopY), paint);
	}

	public void drawCircle(float cx, float cy, float radius, Paint paint) {
		canvas.drawCircle(toX(cx), toY(cy), radius, paint);
	}

	/** The bitmap is centred on (x, y). */
	public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint) {
		canvas.drawBitmap(bitmap, toX(x) - bitmap.getWidth() / 2f, toY(y) - bitmap.getHeight() / 2f, paint);
	}

	/** (x, y) is the left end of the text's baseline. */
	public void drawText(String text, float x, float y, Paint paint) {
		canvas.drawText(text, toX(x), toY(y), paint);
	}
}
