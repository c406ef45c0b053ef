/*
 * Holds two lookup tables of wild-type coverage thresholds, indexed by the alt-allele wild-type
 * read count (1 to 4) and a quality value (0 to 60). applyFilter2 uses them to decide whether a
 * candidate passes a coincidence check. getData picks a table by whether FLRT is below -10.
 * applyFilter2 takes the minimum normal quality, stores it in lastQ, and passes only if total
 * wild-type coverage exceeds the looked-up threshold.
 */
package fenronia.util;

import java.util.List;

public class CoincidenceFilterData {

	/**
	 * Rows are indexed by count minus one and columns by quality; each row has 61 entries, so
	 * valid column indices are 0 to 60.
	 */
	public static int[][] data0001 = {
{1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,2,3,3,4,5,7,9,11,15,18,23,30,37,47,59,75,95,119,150,189,238,300,378,476,599,754,950,1196,1505,1895,2386,3004},
{2,2,2,2,2,2,2,2,2,2,2,2,2,3,3,4,5,7,9,11,14,17,22,27,34,43,54,68,86,108,136,172,216,272,342,431,542,683,860,1082,1363,1716,2160,2719,3423,4309,5425,6830,8598,10825,13627,17156,21598,27190,34231,30000,30000,30000,30000,30000,30000},
{3,3,3,3,3,3,3,3,4,5,6,8,10,12,15,19,23,29,36,46,58,72,91,114,144,181,228,287,361,455,572,720,907,1141,1437,1809,2277,2866,3608,4542,5718,7199,9063,11409,14363,18082,22764,28658,36078,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000},
{4,4,4,4,4,5,6,7,9,11,14,17,21,26,33,41,52,65,82,103,129,163,205,257,324,407,513,645,812,1022,1287,1620,2039,2567,3231,4067,5120,6446,8115,10216,12861,16191,20382,25660,32304,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000}
};

	public static int[][] data0005 = {
{1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,2,3,3,4,6,7,9,11,15,19,23,30,37,47,60,75,95,120,151,190,239,301,379,477,601,757,953,1200,1511,1902,2395,3015,3796,4779,6016,7574,9535,12005,15113},
{2,2,2,2,2,2,2,2,2,2,3,4,5,6,8,10,12,16,20,25,31,39,49,62,78,98,124,156,196,247,311,392,493,621,782,984,1239,1560,1964,2472,3113,3919,4933,6211,7819,9843,12392,15601,19640,24725,31127,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000},
{3,3,3,3,3,4,4,5,7,8,11,13,16,21,26,32,41,51,64,81,102,128,161,203,255,321,405,509,641,807,1016,1279,1610,2026,2551,3211,4043,5089,6407,8066,10154,12783,16093,20260,25505,32109,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000},
{4,4,4,5,6,7,9,11,13,17,21,26,33,41,51,65,81,102,128,161,203,255,321,404,508,639,805,1013,1275,1605,2020,2543,3201,4030,5073,6387,8040,10122,12742,16041,20195,25423,32006,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000,30000}
};

	/**
	 * n outside 1 to 4 or qs outside 0 to 60 makes the array access throw.
	 */
	public static int getData(int n, int qs, double FLRT) { //n: total alt allele wt coverage; qs: min normal_Q
		if (FLRT < -10) return data0001[n-1][qs];
		else return data0005[n-1][qs];
	}

  private double lastQ = 0;
  public double getLastQ() { return lastQ; }

	public boolean applyFilter2(List<Integer> normal_Q, int totalAltAlleleWTCoverage, int totalWtCoverage, double FLRT, boolean isMQ30) {

		boolean pass_coincidence = true;
		int minQ = 100; //min normal_Q, 100 if there is none; the lookup caps it at the tables' last column, 60
		
		for (int i : normal_Q) {
			if (i < minQ){
				minQ = i; 
			}
		}

    // Stored before the early returns, so getLastQ reflects the latest call even when that call
    // fails.
    lastQ = minQ;

		// With FLRT at or above -10, two or more alt-allele wt reads fail at once, and so does one
		// read when isMQ30 is set.
		if (FLRT >= -10 && totalAltAlleleWTCoverage >= 2) return false; //2AWT don't pass if FLRT >= -10
    if (isMQ30 && FLRT >= -10 && totalAltAlleleWTCoverage >= 1) return false; //1AWT, MQ30 don't pass if FLRT >= -10

		// Zero alt-allele wt reads pass with no lookup, and more than four fail. Example: one
		// read, minQ 35 and FLRT -12 look up data0001[0][35] = 9, so totalWtCoverage must be at
		// least 10.
		if (totalAltAlleleWTCoverage > 0) {
			if (totalAltAlleleWTCoverage > 4) pass_coincidence = false;
			else pass_coincidence = totalWtCoverage > getData(totalAltAlleleWTCoverage, Math.min(minQ, 60), FLRT) ? true : false; //more wt coverage than the threshold
		}

		return pass_coincidence;
	}

}
