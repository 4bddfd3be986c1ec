package interpolation;

/**
 * A monotone cubic curve (Fritsch-Carlson) through the points (x[i], y[i]), x increasing: it passes
 * through every point and never overshoots between two of them. Outside the points it stays at the
 * first or last y.
 */
public class CurveInterpolator {

	private float[] x;
	private float[] y;
	private float[] m;

	private CurveInterpolator(float[] x, float[] y, float[] m) {
		this.x = x;
		this.y = y;
		this.m = m;
	}

	public static CurveInterpolator create(float[] x, float[] y) {
		int n = x.length;
		float[] d = new float[n - 1];
		float[] m = new float[n];
		for (int i = 0; i < n - 1; i++) {
			d[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
		}
		m[0] = d[0];
		m[n - 1] = d[n - 2];
		for (int i = 1; i < n - 1; i++) {
			m[i] = d[i - 1] * d[i] <= 0 ? 0 : (d[i - 1] + d[i]) / 2;
		}
		for (int i = 0; i < n - 1; i++) {
			if (d[i] == 0) {
				m[i] = 0;
				m[i + 1] = 0;
				continue;
			}
			float a = m[i] / d[i];
			float b = m[i + 1] / d[i];
			float h = a * a + b * b;
			if (h > 9) {
				float t = 3 / (float) Math.sqrt(h);
				m[i] = t * a * d[i];
				m[i + 1] = t * b * d[i];
			}
		}
		return new CurveInterpolator(x, y, m);
	}

	public float valueAt(float at) {
		int n = x.length;
		if (at <= x[0]) return y[0];
		if (at >= x[n - 1]) return y[n - 1];
		int i = 0;
		while (at >= x[i + 1]) i++;
		float h = x[i + 1] - x[i];
		float t = (at - x[i]) / h;
		float t2 = t * t;
		float t3 = t2 * t;
		return (2 * t3 - 3 * t2 + 1) * y[i] + (t3 - 2 * t2 + t) * h * m[i]
				+ (-2 * t3 + 3 * t2) * y[i + 1] + (t3 - t2) * h * m[i + 1];
	}
}
