package model;

/**
 * How a CurveGraphView animates: the curves grow from the left axis over the duration. In mode 2
 * the fill under a curve runs one step ahead of it.
 */
public class ChartAnimation {

	private int mode;
	private long duration;

	public ChartAnimation(int mode, long duration) {
		this.mode = mode;
		this.duration = duration;
	}

	public int getMode() { return mode; }

	/** In milliseconds. */
	public long getDuration() { return duration; }
}
