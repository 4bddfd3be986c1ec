package setup;

import android.util.Log;

import model.ChartConfig;
import model.DataSeries;

/**
 * Checks a ChartConfig before a CurveGraphView is built on it and logs what the view can't draw.
 * Nothing is changed or thrown: the view's render thread catches the errors such a config causes.
 */
public class ViewInitializer {

	private ChartConfig config;

	private ViewInitializer(ChartConfig config) {
		this.config = config;
	}

	public static ViewInitializer of(ChartConfig config) {
		return new ViewInitializer(config);
	}

	public void initialize() {
		if (config.getSeries().isEmpty()) Log.e("ViewInitializer", "no series");
		for (DataSeries s : config.getSeries()) {
			if (s.getValues().length < 2) Log.e("ViewInitializer", "series " + s.getLabel() + " has fewer than 2 values");
		}
		if (config.getYStep() <= 0) Log.e("ViewInitializer", "y step " + config.getYStep() + " is not positive");
	}
}
