package model;

/**
 * One curve of a ChartConfig: its legend label, its color and one value per x label.
 */
public class DataSeries {

	private String label;
	private int color;
	private float[] values;

	public DataSeries(String label, int color, float[] values) {
		this.label = label;
		this.color = color;
		this.values = values;
	}

	public String getLabel() { return label; }

	public int getColor() { return color; }

	public float[] getValues() { return values; }

	/** No caller gives an icon for the points: -1 means they are drawn as circles. */
	public int getIconResource() { return -1; }
}
