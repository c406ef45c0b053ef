/*
 * Gathers per-base statistics for one genomic position from the reads piled up in a Picard
 * LocusInfo, and computes all of them once, in the constructor. setStats fills a 40-slot count
 * array in groups of four (A, C, G, T) under stricter and stricter base-quality, mapping-quality,
 * indel and read-filter conditions. It also fills per-base quality lists and the read-position
 * lists that feed four DuplicateFilter_test objects. Indels near the position are counted two
 * ways: by re-reading the indexed BAM file around lg's position, and from the CIGARs of good
 * alternate-allele reads in the pileup. The public getters only read back these results.
 */
package fenronia.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.picard.util.SamLocusIterator.LocusInfo;
import net.sf.picard.util.SamLocusIterator.RecordAndOffset;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class LocusStatistics {
	/**
	 * Each slot is found by adding a group offset (0, 4, 8 … 36) to the base index A=0, C=1, G=2,
	 * T=3, as done by getC and inc.
	 */
	private int counts[] = new int[40];
	private byte minBaseQuality;
	private byte alternateAllele;
	private int minMQ;
	private int dist;
	/**
	 * These stay -1 only until getProximalGaps2 runs, and the constructor always runs it.
	 */
	private int proximalDelCount2 = -1;
	private int proximalInsCount2 = -1;
	private int overlapping_deletions = -1;
	private File samfile;
	private LocationAndGenotype lg;
	
	/**
	 * Base qualities of every pileup read, by base; the _Q lists keep only those reaching
	 * minBaseQuality, and the _QMQ lists those also reaching minMQ.
	 */
	private List<Integer> qual_A = new ArrayList<Integer>();
	private List<Integer> qual_C = new ArrayList<Integer>();
	private List<Integer> qual_G = new ArrayList<Integer>();
	private List<Integer> qual_T = new ArrayList<Integer>();
	
	private List<Integer> qual_A_QMQ = new ArrayList<Integer>();
	private List<Integer> qual_C_QMQ = new ArrayList<Integer>();
	private List<Integer> qual_G_QMQ = new ArrayList<Integer>();
	private List<Integer> qual_T_QMQ = new ArrayList<Integer>();
	
	/**
	 * Mapping qualities of every pileup read, by base; getBasesWithMinMQ scans these.
	 */
	private List<Integer> mqual_A = new ArrayList<Integer>();
	private List<Integer> mqual_C = new ArrayList<Integer>();
	private List<Integer> mqual_G = new ArrayList<Integer>();
	private List<Integer> mqual_T = new ArrayList<Integer>();

	private List<Integer> qual_A_Q = new ArrayList<Integer>();
	private List<Integer> qual_C_Q = new ArrayList<Integer>();
	private List<Integer> qual_G_Q = new ArrayList<Integer>();
	private List<Integer> qual_T_Q = new ArrayList<Integer>();

	/**
	 * For each BAM read spanning lg's position that has such an indel, this holds its smallest
	 * reference distance to an insertion (or to a deletion).
	 */
	private List<Integer> relative_insertion_positions = new ArrayList<Integer>();
	private List<Integer> relative_deletion_positions = new ArrayList<Integer>();
	private int minMappingQuality_for_mapping_filter;
	private DuplicateFilter_test test1;
	private DuplicateFilter_test test2;
	private DuplicateFilter_test test1_QSMQ;
	private DuplicateFilter_test test2_QSMQ;
	private StaticReadFilters readFilter;
	private int proximalAltDelCount;
	private int proximalAltInsCount;
	private int numReads_mQ0 = 0;
	private int numReads_fail_softClippingFilter = 0;
	private int numReads_fail_mismatchFilter = 0;
	private int numReads_fail_tagXTFilter = 0;
	
	//a,c,g,t,
	//minQa,cQa,gQa,tQa,
	//minQMQa,cQMQa,gQMQa,tQMQa
	//+A,+C,+G,+T,-A,-C,-G,-T,
	//Re_A,Re_C,Re_G,Re_T,
	//minQ_no_indels_a,cQ_no_indels_a,gQ_no_indels_a,tQ_no_indels_a,
	//unused,unused,unused,unused,
	//minQMQ2_no_indels_a,cQMQ2_no_indels_a,gQMQ2_no_indels_a,tQMQ2_noIndels_a,
	//minQMQ2_no_indels_relaxed_mismatch_a,cQMQ2_no_indels_relaxed_mismatch_a,gQMQ2_no_indels_relaxed_mismatch_a,tQMQ2_no_indels_relaxed_mismatch_a
	
	public LocusStatistics(byte minBaseQuality,int minMQ, LocusInfo locusInfo,byte alternateAllele,File sf,LocationAndGenotype lg,int minMapQF,StaticReadFilters readFilter) {
		this.minBaseQuality = minBaseQuality;
		this.minMQ = minMQ;
		this.readFilter=readFilter;
		// dist must be set before setStats runs, because all three gap routines use it.
		this.dist = readFilter.getDist();
		this.alternateAllele=alternateAllele;
		this.samfile=sf;
		this.minMappingQuality_for_mapping_filter=minMapQF;
		this.lg=lg;
		for(int i =0; i<counts.length;i++){
			counts[i]=0;
		}
		// Every statistic is computed here, including a BAM query, so building the object does I/O
		// and later getters only read fields.
		setStats(locusInfo);
	}

	/**
	 * Bases other than A, C, G and T, such as 'N', give 0 in every group; inc ignores them in the
	 * same way.
	 */
	private int getC(byte b, int offset) {
		switch (b){
		case 'A': return counts[0+offset];
		case 'C': return counts[1+offset];
		case 'G': return counts[2+offset];
		case 'T': return counts[3+offset];
		default: break;
		}
		return 0;
	}

	public int getCounts(byte b) {
		return getC(b, 0);
	}
	
	/**
	 * Only A, C, G and T reads are summed, so reads showing 'N' are left out of coverage.
	 */
	public int getCoverage(){
		return counts[0]+counts[1]+counts[2]+counts[3];
	}
	
	public int getCountsQ(byte b) {
		return getC(b, 4);
	}
	
	public int getCountsQMQ(byte b) {
		return getC(b, 8);
	}
	

	public int getCoverageQMQ(){
		return counts[8]+counts[9]+counts[10]+counts[11];
	}

	/**
	 * Strand groups count every read whatever its quality; minus means the read's negative-strand
	 * flag is set.
	 */
	public int getStrandCounts(byte b, boolean minus) {
		if (minus) return getC(b, 16);
		else return getC(b, 12);
	}
	
	public int getRecoveryReadCounts(byte b) {
		return getC(b, 20);
	}
	
	public int getCountsQ_no_indels(byte b) {
		return getC(b, 24);
	}
	
	public int getCountsQMQ2_no_indels(byte b) {
		return getC(b, 32);
	}
	public int getCountsQMQ2_no_indels_relaxed_mismatch(byte b) {
		return getC(b, 36);
	}
	
	public String get_relative_insertion_positions(){
		// Gives comma-separated numbers: [3, 7] becomes "3,7", and an empty list becomes an empty
		// string.
		return this.relative_insertion_positions.toString().replace("[","").replace("]","").replace(", ", ",");
	}
	
public String get_relative_deletion_positions(){
		return this.relative_deletion_positions.toString().replace("[","").replace("]","").replace(", ", ",");
	}
	public int getNumReads_mQ0(){
		return this.numReads_mQ0;
	}
	public int getNumReads_fail_softClippingFilter() {
		return numReads_fail_softClippingFilter;
	}

	public int getNumReads_fail_mismatchFilter() {
		return numReads_fail_mismatchFilter;
	}

	public int getNumReads_fail_tagXTFilter() {
		return numReads_fail_tagXTFilter;
	}
	
	private void inc(byte base,int offset){
		switch (base){
		case 'A':counts[0+offset]++;break;
		case 'C':counts[1+offset]++;break;
		case 'G':counts[2+offset]++;break;
		case 'T':counts[3+offset]++;break;
		}
	}
	
	private void addQ(byte base,int Q){
		switch (base){
		case 'A':qual_A.add(Q);break;
		case 'C':qual_C.add(Q);break;
		case 'G':qual_G.add(Q);break;
		case 'T':qual_T.add(Q);break;
		}
	}
	
	/**
	 * Returns the field itself, and null for any base other than A, C, G or T.
	 */
	public List<Integer> getQList(byte b){
		switch (b){
		case 'A':return qual_A;
		case 'C':return qual_C;
		case 'G':return qual_G;
		case 'T':return qual_T;
		default: return null;
		}
	}
	
	private void addQ_QMQ(byte base,int Q){
		switch (base){
		case 'A':qual_A_QMQ.add(Q);break;
		case 'C':qual_C_QMQ.add(Q);break;
		case 'G':qual_G_QMQ.add(Q);break;
		case 'T':qual_T_QMQ.add(Q);break;
		}
	}
	
	public List<Integer> getQList_QMQ(byte b){
		switch (b){
		case 'A':return qual_A_QMQ;
		case 'C':return qual_C_QMQ;
		case 'G':return qual_G_QMQ;
		case 'T':return qual_T_QMQ;
		default: return null;
		}
	}

	private void addQ_Q(byte base,int Q){
		switch (base){
		case 'A':qual_A_Q.add(Q);break;
		case 'C':qual_C_Q.add(Q);break;
		case 'G':qual_G_Q.add(Q);break;
		case 'T':qual_T_Q.add(Q);break;
		}
	}
	
	public List<Integer> getQList_Q(byte b){
		switch (b){
		case 'A':return qual_A_Q;
		case 'C':return qual_C_Q;
		case 'G':return qual_G_Q;
		case 'T':return qual_T_Q;
		default: return null;
		}
	}	
	
	private void addMQ(byte base,int Q){
		switch (base){
		case 'A':mqual_A.add(Q);break;
		case 'C':mqual_C.add(Q);break;
		case 'G':mqual_G.add(Q);break;
		case 'T':mqual_T.add(Q);break;
		}
	}
	
	public List<Integer> getListMQ(byte b){
		switch (b){
		case 'A':return mqual_A;
		case 'C':return mqual_C;
		case 'G':return mqual_G;
		case 'T':return mqual_T;
		default: return null;
		}
	}
	
	/**
	 * Counts the stored mapping qualities at or above the threshold; with mqual_A = [0, 20, 60]
	 * and minMQ 20, 'A' gives 2.
	 */
	public int getBasesWithMinMQ(byte b,int minMQ){
		List<Integer> test;
		switch (b){
		case 'A':
			test = mqual_A;break;
		case 'C':
			test = mqual_C;break;
		case 'G': 
			test = mqual_G;break;
		case 'T':
			test = mqual_T;break;
		default: return 0;
		}
		int n = 0;
		for(int x:test){
			if(x>=minMQ){
				n++;
			}
		}
		return n;

	}
	
	/**
	 * A read with both a nearby deletion and a nearby insertion adds 2 here, one through each
	 * counter.
	 */
	public int getProximalGapCount2(){
		return proximalDelCount2+proximalInsCount2;
	}
	
	public int getProximalInsCount2(){
		return proximalInsCount2;
	}
	
	public int getProximalDelCount2(){
		return proximalDelCount2;
	}
	
	public int getOverlapppingDelCount(){
		return overlapping_deletions;
	}
	
	public DuplicateFilter_test getDuplicateReadTest1(){
		return test1;
	}
	
	public DuplicateFilter_test getDuplicateReadTest2(){
		return test2;
	}
	
	public DuplicateFilter_test getDuplicateReadTest1_QSMQ(){
		return test1_QSMQ;
	}
	
	public DuplicateFilter_test getDuplicateReadTest2_QSMQ(){
		return test2_QSMQ;
	}
	
	/**
	 * Unlike the BAM-based counts, these count CIGAR elements, so one read with two nearby
	 * insertions adds 2.
	 */
	public int getProximalAltGapCount(){
		return this.proximalAltDelCount+this.proximalAltInsCount;
	}
	
	public int getProximalAltInsCount(){
		return this.proximalAltInsCount;
	}
	
	public int getProximalAltDelCount(){
		return this.proximalAltDelCount;
	}
	
	
	private void setStats(LocusInfo locusInfo){
		List<Double> basePos = new ArrayList<Double>();
		List<Double> basePosR = new ArrayList<Double>();
		List<Double> wtbasePos = new ArrayList<Double>();
		List<Double> wtbasePosR = new ArrayList<Double>();
		List<Double> basePos_QSMQ = new ArrayList<Double>();
		List<Double> basePosR_QSMQ = new ArrayList<Double>();
		List<Double> wtbasePos_QSMQ = new ArrayList<Double>();
		List<Double> wtbasePosR_QSMQ = new ArrayList<Double>();
		
		// The three helper passes write state that the main loop never touches (group 20, the gap
		// counters, the position lists), so running them first does not change the loop's results.
		getRecoverableReads(locusInfo,dist);
		getProximalGaps2(dist);
		getProximalGapsAlt(locusInfo,dist);
		// The mQ0 tally and the filter-failure tallies cover every pileup read, whatever its base
		// or quality.
		for (RecordAndOffset r: locusInfo.getRecordAndPositions()){
			if(r.getRecord().getMappingQuality()==0){
				numReads_mQ0++;
			}
			if(!readFilter.softClippingFilter(r)){
				numReads_fail_softClippingFilter++;
			}
			if(!readFilter.mismatchFilter(r)){
				numReads_fail_mismatchFilter++;
			}
			if(!readFilter.tagXTFilter(r)){
				numReads_fail_tagXTFilter++;
			}
			final byte b = r.getReadBase();
			final int Q = r.getBaseQuality();
			// bp is the distance from the start of the aligned read and bpR the distance from its
			// end; for length 100, offset 30, 5 leading and 10 trailing soft-clipped bases, bp =
			// 25 and bpR = 100-10-30-1 = 59.
			final Double bp = (double) r.getOffset()-readFilter.getSoftClippingLength(r,true); 
			final Double bpR = (double) (r.getRecord().getReadLength()-readFilter.getSoftClippingLength(r,false)-r.getOffset() - 1);
			// Reads showing any other base, including 'N', go to the wild-type lists; only
			// alternate-allele reads must also pass apply4 to enter the QSMQ lists.
			if (b==this.alternateAllele) {
				basePos.add(bp);
				basePosR.add(bpR);
				if ((Q>=this.minBaseQuality) && (r.getRecord().getMappingQuality()>=minMappingQuality_for_mapping_filter)){
					if (this.readFilter.apply4(r)){
					basePos_QSMQ.add(bp);
					basePosR_QSMQ.add(bpR);
					}
				}
			}
			else{
				wtbasePos.add(bp);
				wtbasePosR.add(bpR);
				if ((Q>=this.minBaseQuality) && (r.getRecord().getMappingQuality()>=minMappingQuality_for_mapping_filter)){
					wtbasePos_QSMQ.add(bp);
					wtbasePosR_QSMQ.add(bpR);
				}
			}
			addQ(b,Q);
			addMQ(b,r.getRecord().getMappingQuality());
			inc(b,0);
			// The groups are nested: 4 needs base quality, 8 adds minMQ, 24 instead adds
			// noProximalIndelInRead, and 32/36 also need minMappingQuality_for_mapping_filter plus
			// apply4 or apply4alt.
			if (Q>= this.minBaseQuality){
				inc(b,4);
				addQ_Q(b,Q);
				if (r.getRecord().getMappingQuality()>=minMQ){
					inc(b,8);
					addQ_QMQ(b,Q);
				}
				if(readFilter.noProximalIndelInRead(r,lg)){
					inc(b,24);
					if (r.getRecord().getMappingQuality()>= minMappingQuality_for_mapping_filter){
						if(this.readFilter.apply4(r)){
							inc(b,32);
						}
						if(this.readFilter.apply4alt(r)){
							inc(b,36);
						}
					}
				}	
			}
			if(r.getRecord().getReadNegativeStrandFlag()){
				inc(b,16);
			}
			else{
				inc(b,12);
			}
		}
		// The tests are built after the loop, so each one sees the complete position lists for
		// this locus.
		test1 = new DuplicateFilter_test(basePos,basePosR,3.0,false);
		test2 = new DuplicateFilter_test(wtbasePos,wtbasePosR,3.0,true);
		test1_QSMQ = new DuplicateFilter_test(basePos_QSMQ,basePosR_QSMQ,3.0,false);
		test2_QSMQ = new DuplicateFilter_test(wtbasePos_QSMQ,wtbasePosR_QSMQ,3.0,true);
	}
	
	private void getRecoverableReads(LocusInfo locusInfo,int dist) {
		//for every aligned read in locusInfo;
		for(RecordAndOffset r : locusInfo.getRecordAndPositions()){
			List<CigarElement> cel =r.getRecord().getCigar().getCigarElements();
			boolean recoverable = false;
			final int o = r.getOffset();
			int readlength = r.getRecord().getReadLength();
			double relPos = (double) o/readlength;
			// For example, a read of length 100 with offset 12 passes the 10-base margins but
			// fails on 0.12 < 0.15, while offset 20 (0.20) passes.
			if((o>=10)&&(o<readlength-10)&&(relPos>=0.15)&&(relPos<=0.85)){
				recoverable = true;
			}
			// An insertion or deletion anywhere in the CIGAR rules the read out, even one far from
			// the locus.
			for(CigarElement ce: cel){
				if(ce.getOperator()==CigarOperator.D){
					recoverable = false;
				}
				if(ce.getOperator()==CigarOperator.I){
					recoverable = false;
				}
			}
			if(recoverable){
				inc(r.getReadBase(),20);
			}
		}
		
	}
		
	private void getProximalGaps2(int dist) {
		int o = this.lg.getPos();
		// queryContained returns only reads lying wholly inside this 301-base window around lg's
		// position, so reads reaching past either edge are skipped.
		int from = o-150;
		int to = o+150;
		
		int ins=0;
		int del=0;
		int overlapping_deletion=0;
		
		// The index must sit beside the alignment file, with ".bai" added to its full path.
		File bai1 = new File(this.samfile.getAbsolutePath()+".bai");
		SAMFileReader sam = new SAMFileReader(this.samfile,bai1,true);
		sam.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMRecordIterator si = sam.queryContained(this.lg.getChr(), from, to);
		int rp = -1;
		while(si.hasNext()){
			SAMRecord r = si.next();
			if(r.getDuplicateReadFlag()){
				continue;
			}
			final List<CigarElement> cel = r.getCigar().getCigarElements();
			int genomepos = r.getAlignmentStart();
			boolean has_ins = false;
			boolean has_del = false;
			List<Integer> relative_insertion_positions_in_read = new ArrayList<Integer>();
			List<Integer> relative_deletion_positions_in_read = new ArrayList<Integer>();
			// Reads that do not cover o still pass through this loop but add nothing, since their
			// per-read lists stay empty.
			if(o>=(r.getAlignmentStart())&&(o<=r.getAlignmentEnd())){
				for(CigarElement ce: cel){
					int start=genomepos;
					// Only M, N and D advance genomepos, so after this switch genomepos is one
					// past the element's last reference base, and start is its first.
					switch (ce.getOperator()){
					case M: 
					case N:
					case D: 
						genomepos +=ce.getLength();
						break;
					}
					if(ce.getOperator()==CigarOperator.D){		
						// A deletion covering o counts as overlapping; otherwise rp is the
						// distance to its nearer end. For a deletion of 105-107 (start 105,
						// genomepos 108) and o = 100, rp = min(7, 5) = 5.
						if((o>=start)&&(o<genomepos)){
							// This counts deletion elements that cover o, not reads.
							overlapping_deletion++;
							rp=0;
						}
						else { 
							rp = Math.min(Math.abs(o-(genomepos-1)),Math.abs(o-(start)));
						}
						relative_deletion_positions_in_read.add(rp);
						if(rp<=dist){
							has_del = true;
						}
					}
					else if(ce.getOperator()==CigarOperator.I){
						// genomepos is the reference base after the insertion; an insertion after
						// base 104 (genomepos 105) with o = 100 gives rp = 4, and with o = 110
						// gives rp = 5.
						if(genomepos>o){
							rp = genomepos-o-1;
						}
						else {
							rp = o-genomepos;
						}
						relative_insertion_positions_in_read.add(rp);
						if(rp<=dist){
							has_ins = true;
						}
					}
				}
				
				// Each read adds at most one to each counter, however many gaps it has within
				// dist.
				if(has_ins){
					ins++;
				}
				if(has_del){
					del++;
				}
			}
			
			// Only each read's smallest distance is kept, so each list gains at most one value per
			// read.
			Collections.sort(relative_deletion_positions_in_read);
			Collections.sort(relative_insertion_positions_in_read);
			if (relative_deletion_positions_in_read.size()>0){
			relative_deletion_positions.add(relative_deletion_positions_in_read.get(0));
			}
			if(relative_insertion_positions_in_read.size()>0){
			relative_insertion_positions.add(relative_insertion_positions_in_read.get(0));
			}
			
		}
		// The counters are stored only after the reader is closed.
		sam.close();
		this.proximalDelCount2=del;
		this.proximalInsCount2=ins;
		this.overlapping_deletions=overlapping_deletion;
	}
	
	private void getProximalGapsAlt(LocusInfo locusInfo,int dist) {
		int ins=0;
		int del=0;
		
		for(RecordAndOffset r : locusInfo.getRecordAndPositions()){
			final int Q = r.getBaseQuality();
			final int MQ = r.getRecord().getMappingQuality();
			// Only reads reaching both quality thresholds and showing the alternate allele are
			// examined.
			if (Q>=this.minBaseQuality && MQ>=this.minMappingQuality_for_mapping_filter){
			List<CigarElement> cel =r.getRecord().getCigar().getCigarElements();
			final int o =r.getOffset();
			int readpos = 0 ;
			byte b = r.getReadBase();
			if(b==this.alternateAllele){
				for(CigarElement ce: cel){
					int start = readpos;
					switch (ce.getOperator()){
					case M:
					case I:
					case S:
						readpos +=ce.getLength();
						break;
					}
					if(ce.getOperator()==CigarOperator.D){
						// A gap counts when either of its read-coordinate ends lies within dist of
						// the offset; with o = 50 and dist = 5, an insertion starting at read
						// position 53 counts.
						if((readpos>=(o-dist)&&readpos<=(o+dist))||(start>=(o-dist)&&start<=o+dist)){
							 del++;
						}
					}
					if(ce.getOperator()==CigarOperator.I){
						if((readpos>=(o-dist)&&readpos<=(o+dist))||(start>=(o-dist)&&start<=o+dist)){
							 ins++;
						}
					}
				}
			}
			}
		}
		this.proximalAltDelCount=del;
		this.proximalAltInsCount=ins;
		
	}
	
	
}
