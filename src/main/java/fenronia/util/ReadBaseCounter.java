/*
 * Counts the bases that reads show at one locus, after a read filter and a minimum base quality,
 * split by strand, and formats them as a tab-separated row. Callers run init before each new
 * locus, then inc with that locus, then read the result through toString or getcounts. Counts and
 * the base and quality lists keep growing across inc calls until init runs again.
 */
package fenronia.util;

import java.util.ArrayList;

import net.sf.picard.util.SamLocusIterator;

public class ReadBaseCounter  {
	/**
	 * Slots 0-3 hold forward-strand A, C, G, T; slots 4-7 hold the same bases on the reverse
	 * strand; slot 8 holds every kept base other than 'N'.
	 */
	private int[] counts = new int[9];
	private boolean outputTotalCoverage;
	private boolean outputStrand;
	private byte minBaseQuality; 
	private ArrayList<Byte> qualities; 
	private ArrayList<Byte> bases; 
	
	private StaticReadFilters readFilter;
	
	public ReadBaseCounter(boolean totalCoverage, boolean strand, byte minBaseQuality, StaticReadFilters filter) {
		super();
		this.outputTotalCoverage = totalCoverage;
		this.outputStrand = strand;
		this.minBaseQuality = minBaseQuality;
		this.readFilter = filter;
		init();
	}
	
	

	public void init() {
		for(int i=0; i<this.counts.length; i++) {
			this.counts[i] = 0;
		}
		
		// Since these will change every time set for a new site, we need to re-initialize the member variables
		this.qualities = new ArrayList<Byte>();
		this.bases = new ArrayList<Byte>();
	}
	
	public ArrayList<Byte> getQualities() {
		return qualities;
	}

	public void setQualities(ArrayList<Byte> qualities) {
		this.qualities = qualities;
	}

	public ArrayList<Byte> getBases() {
		return bases;
	}

	public void setBases(ArrayList<Byte> bases) {
		this.bases = bases;
	}
	
	public int[] getcounts(){
		return counts;
	}

	public void inc(SamLocusIterator.LocusInfo locus) {
		for(SamLocusIterator.RecordAndOffset r : locus.getRecordAndPositions()) {
			// A record must pass the filter first and then reach minBaseQuality before any of its
			// data is kept.
			if(readFilter.apply3(r)){
				if(r.getBaseQuality() >= minBaseQuality) {
					byte rb = r.getReadBase();
					
					qualities.add(r.getBaseQuality());
					bases.add(rb);
					
					
					// A base outside A, C, G and T, such as 'N' or a lowercase letter, matches no
					// case and adds to no strand slot.
					if (r.getRecord().getReadNegativeStrandFlag() != true) {
						switch(rb) {
							case 'A': counts[0]++; break;
							case 'C': counts[1]++; break;
							case 'G': counts[2]++; break;
							case 'T': counts[3]++; break;
						}
					}
					else {
						switch(rb) {
							case 'A': counts[4]++; break;
							case 'C': counts[5]++; break;
							case 'G': counts[6]++; break;
							case 'T': counts[7]++; break;
						}
					}
					
					//Unamb
					if(rb != 'N')
						counts[8]++;
					
				}
			}
		}
	}
	
	
	
	@Override
	public String toString() {
		//send to a buffer which should be wrapped in tab delim
		StringBuffer ascii = new StringBuffer();

		if(outputTotalCoverage) {
			ascii.append(counts[8]);
			ascii.append("\t");
		}
		
		if(outputStrand) {
			//output all strand data
			ascii.append(counts[0]);
			ascii.append("\t");
			ascii.append(counts[1]);
			ascii.append("\t");
			ascii.append(counts[2]);
			ascii.append("\t");
			ascii.append(counts[3]);
			ascii.append("\t");
			ascii.append(counts[4]);
			ascii.append("\t");
			ascii.append(counts[5]);
			ascii.append("\t");
			ascii.append(counts[6]);
			ascii.append("\t");
			ascii.append(counts[7]);			
		}
		else {
			//collapse to loci 1 base
			ascii.append(counts[0] + counts[4]);
			ascii.append("\t");
			ascii.append(counts[1] + counts[5]);
			ascii.append("\t");
			ascii.append(counts[2] + counts[6]);
			ascii.append("\t");
			ascii.append(counts[3] + counts[7]);			
		}
		
		return ascii.toString();
	}

}
