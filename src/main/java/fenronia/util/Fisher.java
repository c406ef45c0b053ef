/*
 * Computes Fisher exact test probabilities for the 2x2 table a, b, c, d. The constructor caches
 * log factorials up to maxSize, and logFactorial falls back to lgamma(x + 1) beyond that. getP
 * turns these into the probability of one table, and getTwoTailedP sums such probabilities over
 * tables with the same margins. main prints a line of reference figures, then one minus the
 * two-tailed value for three tables.
 */
package fenronia.util;

public class Fisher {
	private double[] logFactorialCache;
	int maxSize;
	static final Double[] Lanczos_coefficients = { 57.1562356658629235, -59.5979603554754912,
			14.1360979747417471, -0.491913816097620199, .339946499848118887e-4,
			.465236289270485756e-4, -.983744753048795646e-4, .158088703224912494e-3,
			-.210264441724104883e-3, .217439618115212643e-3, -.164318106536763890e-3,
			.844182239838527433e-4, -.261908384015814087e-4, .368991826595316234e-5
		};
	public Fisher(int maxSize) {
		this.maxSize = maxSize;
		// Entry i holds ln(i!), built as a running sum of logs; maxSize must not be negative.
		logFactorialCache = new double[maxSize + 1];
		logFactorialCache[0] = 0;
		for (int i = 1; i <= this.maxSize; ++i) {
			logFactorialCache[i] = logFactorialCache[i - 1] + Math.log(i);
		}
	}
	public double lgamma(double x) {
		double y = x;
		double tmp = x + 5.24218750000000000;
		tmp = (x + 0.5) * Math.log(tmp) - tmp;
		double sum = 0.999999999999997092;
		for (int i = 0; i < Lanczos_coefficients.length; ++i) {
			y++;
			sum += Lanczos_coefficients[i] / y;
		}

		return tmp + Math.log(2.506628 * sum / x);

	}
	/**
	 * A negative x reaches the array and throws, and getP's catch then exits the process.
	 */
	public double logFactorial(int x) {
		if (x > maxSize) {
			// log(x!) = lgamma(x + 1)
			return lgamma(x + 1);
		}

		return logFactorialCache[x];
	}

	/**
	 * Computes (a+b)!(c+d)!(a+c)!(b+d)! / (a!b!c!d!n!) in logs so large factorials do not
	 * overflow, then exponentiates.
	 */
	public final double getP(int a, int b, int c, int d) {
		try {
			double p = logFactorial(a+b) + logFactorial(c+d) + logFactorial(a+c) + logFactorial(b+d)
				- (logFactorial(a) + logFactorial(b) + logFactorial(c)
					+ logFactorial(d) + logFactorial(a+b+c+d));
			return Math.exp(p);
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		return Double.NaN;
	}
	/**
	 * Starts from the observed table, then steps in each direction along tables with the same row
	 * and column sums until a cell would go negative. It adds every table whose probability is no
	 * greater than the observed one's.
	 */
	public final double getTwoTailedP(int a, int b, int c, int d) {
		double p = 0;
		double baseP = getP(a, b, c, d);
		int initialA = a;
		int initialB = b;
		int initialC = c;
		int initialD = d;
		p += baseP;

		// The first walk moves one unit from b and c to a and d, taking min(b, c) steps; the
		// second walk reverses this, taking min(a, d) steps.
		int min = c < b ? c : b;
		for (int i = 0; i < min; ++i) {
			++a;
			--b;
			--c;
			++d;
			double tempP = getP(a, b, c, d);
			if (tempP <= baseP) {
				p += tempP;
			}
		}
		a = initialA;
		b = initialB;
		c = initialC;
		d = initialD;
		min = a < d ? a : d;
		for (int i = 0; i < min; ++i) {
			--a;
			++b;
			++c;
			--d;
			double pTemp = getP(a, b, c, d);
			if (pTemp <= baseP) {
				p += pTemp;
			}
		}
		return p;
	}

	public static void main(String[] args) {
		Fisher f = new Fisher(100);
		System.out.println("0.85 0.48 0.86");
		System.out.println(1 - f.getTwoTailedP(11, 2, 20, 0));
		System.out.println(1 - f.getTwoTailedP(16, 2, 10, 0));
		System.out.println(1 - f.getTwoTailedP(8, 2, 16, 0));
	}
}
