package model;

import java.util.List;

import legend.LegendStyle;

/**
 * What a CurveGraphView draws: the margins around the axes, the paddings kept free inside them, the
 * y axis top and step, the x labels and the series. Animation and legend are optional (null).
 */
public class ChartConfig {

	private int marginBottom;
	private int marginTop;
	private int marginLeft;
	private int marginRight;
	private int verticalPadding;
	private int horizontalPadding;
	private float yMax;
	private float yStep;
	private String[] xLabels;
	private List<DataSeries> series;
	private ChartAnimation animation;
	private LegendStyle legend;

	public ChartConfig(int marginBottom, int marginTop, int marginLeft, int marginRight, int verticalPadding,
			int horizontalPadding, int yMax, int yStep, String[] xLabels, List<DataSeries> series) {
		this.marginBottom = marginBottom;
		this.marginTop = marginTop;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.verticalPadding = verticalPadding;
		this.horizontalPadding = horizontalPadding;
		this.yMax = yMax;
		this.yStep = yStep;
		this.xLabels = xLabels;
		this.series = series;
	}

	public int getMarginBottom() { return marginBottom; }

	public int getMarginTop() { return marginTop; }

	public int getMarginLeft() { return marginLeft; }

	public int getMarginRight() { return marginRight; }

	public int getVerticalPadding() { return verticalPadding; }

	public int getHorizontalPadding() { return horizontalPadding; }

	public float getYMax() { return yMax; }

	public float getYStep() { return yStep; }

	public String[] getXLabels() { return xLabels; }

	public List<DataSeries> getSeries() { return series; }

	public ChartAnimation getAnimation() { return animation; }

	public void setAnimation(ChartAnimation animation) { this.animation = animation; }

	public LegendStyle getLegend() { return legend; }

	public void setLegend(LegendStyle legend) { this.legend = legend; }

	/** No caller asks for a background image: -1 means none. */
	public int getBackgroundResource() { return -1; }

	/** No caller asks for the area under the curves to be filled. */
	public boolean isFilled() { return false; }
}
