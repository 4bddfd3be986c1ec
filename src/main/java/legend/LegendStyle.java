package legend;

/**
 * Sizes, in pixels, of the legend box CurveGraphView draws in its top right corner: a color
 * swatch and a label per series.
 */
public class LegendStyle {

	public int getColorSize() { return 20; }

	public int getItemHeight() { return 20; }

	public int getPadding() { return 10; }

	/** The gap between swatch and label, and between rows. */
	public int getSpacing() { return 10; }

	public int getTextSize() { return 20; }
}
