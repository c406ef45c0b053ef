/*
 * Computes, for each end of the read, the median and median absolute deviation of per-read
 * distances, and counts the reads within dist of that median. It then sets one clustering flag for
 * each end. The constructor does all the work: setReadPosStats fills the statistics, then doTest2
 * runs for wild-type input and doTest1 otherwise. The input lists are kept last for the string
 * getters, and the six statistics are exposed in a fixed order through
 * get_test_intermediate_values.
 */
package fenronia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DuplicateFilter_test {

	private Double medianReadPos, madReadPos, medianReadPosR, madReadPosR;
	private Integer readsCloseToMedian, readsCloseToMedianR;
	protected List<Double> test_intermediate_values;
	protected boolean clustered_pos_test, clustered_pos_testR;
	private List<Double> basePosList, basePosRList;

	public DuplicateFilter_test(List<Double> basePos, List<Double> basePosR, double dist, boolean isWt) {

		// -1 stays in place for a side with no positions. Empty input then leaves zero reads near
		// the median, which makes that side's flag true.
		medianReadPos = -1.0;
		madReadPos = -1.0;
		medianReadPosR = -1.0;
		madReadPosR = -1.0;
	  readsCloseToMedian = 0;
	  readsCloseToMedianR = 0;
		test_intermediate_values = new ArrayList<Double>();
	  basePosList = new ArrayList<Double>();
	  basePosRList = new ArrayList<Double>();

		setReadPosStats(basePos, basePosR, dist);

		if (isWt) doTest2(basePos);
		else doTest1(basePos);

		basePosList = basePos;
		basePosRList = basePosR;

	}

	public boolean getResultTest() { return clustered_pos_test; }
	public boolean getResultTestR() { return clustered_pos_testR; }
	public List<Double> get_test_intermediate_values() { return test_intermediate_values; }
	public Integer get_basePos_len() { return basePosList.size(); }
	public String get_basePos() { return basePosList.toString().replace("[","").replace("]","").replace(", ",","); }
	public String get_basePosR() { return basePosRList.toString().replace("[","").replace("]","").replace(", ",","); }

	private void doTest1(List<Double> basePos) {
  
  	boolean jcp_aL, jcp_bL, jcp_cL, jcp_test1L;
  	boolean jcp_aR, jcp_bR, jcp_cR, jcp_test1R;

    // A side is flagged true when its median exceeds 10, its MAD exceeds 3, or fewer than 3 reads
    // lie near the median.
    jcp_aL = medianReadPos > 10;
    jcp_bL = madReadPos > 3;
    jcp_cL = readsCloseToMedian < 3;
    jcp_test1L = (jcp_aL || jcp_bL || jcp_cL);

    jcp_aR = medianReadPosR > 10;
    jcp_bR = madReadPosR > 3;
    jcp_cR = readsCloseToMedianR < 3;
    jcp_test1R = (jcp_aR || jcp_bR || jcp_cR);

    clustered_pos_test = jcp_test1L;
    clustered_pos_testR = jcp_test1R;
	}

	private void doTest2(List<Double> basePos) {
  
  	boolean test2_a, test2_b, test2_cL, test2_dL, test2_eL;
  	boolean test2_cR, test2_dR, test2_eR;

  	int Nz=basePos.size();
    // test2_a and test2_b are complements. With fewer than 10 reads the flag is always true;
    // otherwise it follows the median and MAD checks, and a low near-median count can set it true
    // in either case.
    test2_a = (Nz >= 10) ? false : true; //number of reads at this position < 10
    test2_b = (Nz >= 10) ? true : false; //number of reads at this position >= 10

    test2_cL = medianReadPos > 10;
    test2_dL = madReadPos > 3;
    test2_eL = readsCloseToMedian < 3;

    test2_cR = medianReadPosR > 10;
    test2_dR = madReadPosR > 3;
    test2_eR = readsCloseToMedianR < 3;

    // On booleans, | evaluates both sides and gives the same result as ||.
    clustered_pos_test = (test2_a || (test2_b && (test2_cL || test2_dL))) | test2_eL;
    clustered_pos_testR = (test2_a || (test2_b && (test2_cR || test2_dR))) | test2_eR;
	}

	private void setReadPosStats(List<Double> basePos, List<Double> basePosR, double dist) {
		
		// toArray gives a fresh array, so the sort inside median leaves the caller's list in its
		// order.
		Double[] m = basePos.toArray(new Double[0]);
		if (m.length > 0){
		medianReadPos = median(m);
		madReadPos = mad(m, medianReadPos);
		}
		// Example: positions 2, 3, 3, 9 with dist 1 give median 3. The deviations 1, 0, 0, 6 give
		// a MAD of 0.5, and three reads fall within 2 to 4.
		for (double d : m) {
			if (d >= medianReadPos-dist && d <= medianReadPos+dist) readsCloseToMedian++;
		}

		Double[] mR = basePosR.toArray(new Double[0]);
		if (mR.length > 0){
		medianReadPosR = median(mR);
		madReadPosR = mad(mR, medianReadPosR);
		}
		for (double d : mR) {
			if (d >= medianReadPosR-dist && d <= medianReadPosR+dist) readsCloseToMedianR++;
		}

		// The order is left median, right median, left MAD, right MAD, left count, right count.
		test_intermediate_values.add(medianReadPos);
		test_intermediate_values.add(medianReadPosR);
		test_intermediate_values.add(madReadPos);
		test_intermediate_values.add(madReadPosR);
		test_intermediate_values.add(Double.valueOf(readsCloseToMedian));
		test_intermediate_values.add(Double.valueOf(readsCloseToMedianR));

	}

	/**
	 * Sorts the array in place; for an even length it averages the two middle values.
	 */
	private double median(Double[] m) {
		// Use the 50th percentile
		if(m.length==1) return m[0];
    if(m.length==0) return 0.0;
		Arrays.sort(m);
		int middle = m.length/2;
		if (m.length%2 == 1) return m[middle];
		return (m[middle-1] + m[middle])/2.0;
	}

	/**
	 * The MAD is the unscaled median of absolute deviations from the given median.
	 */
	private double mad(Double[] m, double median) {
		Double[] ret = new Double[m.length];
		for(int i=0; i<m.length; ++i) ret[i] = Math.abs(m[i]-median);
		return median(ret);
	}

}
