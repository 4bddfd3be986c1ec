package path;

import android.graphics.Path;

/**
 * A Path built in the chart coordinates of drawing.ChartCanvas (y upwards from an origin originX
 * from the left edge and originY above the bottom edge), stored in canvas coordinates.
 */
public class ChartPath extends Path {

	private int height;
	private int originX;
	private int originY;

	public ChartPath(int width, int height, int originX, int originY) {
		this.height = height;
		this.originX = originX;
		this.originY = originY;
	}

	@Override
	public void moveTo(float x, float y) {
		super.moveTo(originX + x, height - originY - y);
	}

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(originX + x, height - originY - y);
	}
}
