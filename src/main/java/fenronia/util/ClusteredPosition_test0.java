/*
 * Scores how tightly alternate-allele bases sit within their reads at one pileup locus. The
 * constructor stores thresholds and helpers, then setStats walks every read at the locus and keeps
 * those that pass base-quality, mapping-quality and indel filters. For each kept alternate-allele
 * read that also passes apply4, it records the base's distance from each end of the read, with
 * soft clipping removed. From the number of distinct distances it sets boolean flags, read through
 * the getters. A flag is true when coverage is too low or the positions are spread out, and false
 * only when the reads line up at the same offsets.
 */
package fenronia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.sf.picard.util.SamLocusIterator.LocusInfo;
import net.sf.picard.util.SamLocusIterator.RecordAndOffset;

public class ClusteredPosition_test0{

	/**
	 * Fixed at 30; the constructor never changes it.
	 */
	private byte minBaseQuality = 30;
	private byte alternateAllele;
	private int minimumMappingQuality;

	private boolean test0_a1, test0_a2, test0_b1, test0_b2, test0_c1, test0_c2, test0_d, test0;
	private int n_L, n_R, n_min;
	protected boolean get_a1() { return test0_a1; }
	protected boolean get_a2() { return test0_a2; }
	protected boolean get_b1() { return test0_b1; }
	protected boolean get_b2() { return test0_b2; }
	protected boolean get_c1() { return test0_c1; }
	protected boolean get_c2(){ return test0_c2; }
	protected boolean get_d() { return test0_d; }
	protected boolean get() { return test0; }
	protected int get_n_L() { return n_L; }
	protected int get_n_R() { return n_R; }
	protected int get_n_min() { return n_min; }

	private LocationAndGenotype lg;
	private StaticReadFilters readFilter;

	/**
	 * setStats runs last because it relies on every field assigned above it.
	 */
	public ClusteredPosition_test0(LocusInfo l1, byte alternateAllele, int minMQ, LocationAndGenotype lg, StaticReadFilters f) {
		this.alternateAllele = alternateAllele;
		minimumMappingQuality = minMQ;
		this.lg = lg;
		readFilter = f;
		setStats(l1);
	}


	private int getSoftClippingLength(RecordAndOffset r, boolean start) { return readFilter.getSoftClippingLength(r, start); }

	private void incHashMap(HashMap<Integer, Integer> x, Integer key) {
		if (x.containsKey(key)) x.put(key, x.get(key) + 1);
		else x.put(key, 1);
	}

	/**
	 * Returns the key with the highest count. On a tie, the first key met in hash order wins; an
	 * empty map returns 0.
	 */
	private int maxcount(HashMap<Integer, Integer> x){
		int maxcount=0;
		int r=0;
		for (Integer i : x.keySet()) {
				if (x.get(i) > maxcount) {
						r = i;
						maxcount = x.get(i);
				}
		}
		return r;
	}

	private void setStats(LocusInfo l1) {

		List<Integer> basePos =  new ArrayList<Integer>();
		List<Integer> basePosR =  new ArrayList<Integer>();
		int N, Ntot;
		N=0; Ntot=0;
		HashMap<Integer, Integer> basePosCounts = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> basePosCountsR = new HashMap<Integer, Integer>();
		HashSet<Integer> basePosSet = new HashSet<Integer>();
		HashSet<Integer> basePosSetR = new HashSet<Integer>();

		byte b; //base 
		int Q; //base quality
		int MQ; //read mapping quality
		for (RecordAndOffset r : l1.getRecordAndPositions()) {
			b = r.getReadBase();
			Q = r.getBaseQuality();
			MQ = r.getRecord().getMappingQuality();
				// Ntot counts every read that passes the quality filters, whatever its base.
				if (Q >= minBaseQuality && MQ >= minimumMappingQuality && readFilter.noProximalIndelInRead(r, lg)) {
					Ntot++;
					if (b == alternateAllele) {
            if (readFilter.apply4(r)) { //alternate-allele reads are counted only if they pass apply4()
            	N++;
	            // Example: read length 100, offset 30, left clip 5, right clip 0 gives bp = 25 and
	            // bpR = 69.
	            Integer bp = r.getOffset() - getSoftClippingLength(r, true);
							Integer bpR = r.getRecord().getReadLength() - getSoftClippingLength(r,false) - r.getOffset() -1;
              basePos.add(bp);
              basePosR.add(bpR);
              // bp + bpR always equals the read length minus both clips minus one, so this set
              // counts distinct clipped lengths; the next set counts distinct differences between
              // the two distances.
              basePosSet.add(bp + bpR);
              basePosSetR.add(bpR - bp);
	            incHashMap(basePosCounts, bp);
	            incHashMap(basePosCountsR, bpR);
            }
				}
			}
		}
    int M = maxcount(basePosCounts); //most common bp
    int MR = maxcount(basePosCountsR); //most common bp
    
    //testA
    test0_a1 = Ntot <= 20 || N < 4 || basePosCounts.keySet().size() != 1 ? true : false;
    // Above, a1 goes false only if, with Ntot above 20 and N at least 4, every alternate read
    // shares one left distance; b1 is the same test on the right side. a2 and b2 allow up to two
    // distinct distances but need Ntot above 40 and N at least 6.
    test0_b1 = Ntot <= 20 || N < 4 || basePosCountsR.keySet().size() != 1 ? true : false;

    test0_a2 = Ntot <= 40 || N < 6 || basePosCounts.keySet().size() > 2 ? true : false;
    test0_b2 = Ntot <= 40 || N < 6 || basePosCountsR.keySet().size() > 2 ? true : false;

    test0_c1 = Ntot <= 20 || N < 3 || basePosCounts.keySet().size() != 1 || basePosCountsR.keySet().size() != 1 ? true : false;

		//testB
    int x=0;
    // x counts reads whose left and right distances both match the most common values; c2 stays
    // false only if at most one read misses.
    for (int i=0; i<basePos.size(); i++)
    	if (basePos.get(i) == M && basePosR.get(i) == MR) x++;

    test0_c2 = Ntot <= 40 || N < 6 || basePosCounts.keySet().size() > 2 || basePosCountsR.keySet().size() > 2 || x < (N - 1) ? true : false;

		//testD
    test0_d = Ntot <= 40 || N < 6 || basePosCounts.keySet().size() > 2 || basePosCountsR.keySet().size() > 2 || basePosSet.size() > 2 || basePosSetR.size() > 2 ? true : false;

    // test0 is false only when all seven flags are false.
    test0 = test0_a1 || test0_a2 || test0_b1 || test0_b2 || test0_c1 || test0_c2 || test0_d;

    // These are the numbers of distinct left and right distances among the counted alternate
    // reads.
    n_L = basePosCounts.keySet().size();
    n_R = basePosCountsR.keySet().size();
    n_min = Math.min(n_L, n_R);

	} //end setStats

}
