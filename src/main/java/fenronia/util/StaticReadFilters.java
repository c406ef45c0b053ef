/*
 * Decides whether an aligned read passes quality filters at a locus: an XT tag check, a
 * mapping-quality floor, a soft-clipping ratio and a sum of base qualities at reference
 * mismatches. It also tests whether an insertion or deletion lies near a given position. Per-read
 * verdicts and mismatch sums are cached under the read name plus mate flag, so a read covering
 * many loci is evaluated once. The main method counts how many reads over a set of loaded loci
 * fail each filter.
 */
package fenronia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

import net.sf.picard.reference.IndexedFastaSequenceFile;
import net.sf.picard.util.IntervalList;
import net.sf.picard.util.SamLocusIterator;
import net.sf.picard.util.SamLocusIterator.RecordAndOffset;
import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMException;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileReader.ValidationStringency;

public final class StaticReadFilters{
	private final int	dist;
	private GenomicSequence genomicSeq = null;
	private IndexedFastaSequenceFile fasta = null;
	/**
	 * Name of the reference whose sequence is held in genomicSeq, so the sequence is reloaded only
	 * when a read's reference name differs.
	 */
	private String currentSeq = null;
	/**
	 * Upper bound on the mismatch quality sum for mismatchFilter; a sum equal to it still passes.
	 */
	private int qSumMax = 100;
	private int qSumMaxAlt = 50;
	/**
	 * Fraction of the read length; clipping above it fails the read.
	 */
	private final double maxSoftClippingLength = 0.3;
	/**
	 * When set, apply3, apply4 and apply4alt pass every read without evaluating anything.
	 */
	private boolean alwaysTrue = false;
	/**
	 * Holds the combined apply3 verdict per read key.
	 */
	private ReadBuffer<String, Boolean> readResultBuffer = new ReadBuffer<String, Boolean>(20000);
	/**
	 * Holds raw mismatch quality sums, shared by mismatchFilter and mismatchFilterAlt, so a sum
	 * computed under one threshold is reused and judged against the other's threshold.
	 */
	private ReadBuffer<String, Integer> readMismatchSumBuffer = new ReadBuffer<String, Integer>(20000);
	private int minMQ = 0;
	private boolean disable_mismatch_filter = false;
	
	public StaticReadFilters(final int dist) {
		this.dist = dist;
	}
	public StaticReadFilters(final int dist, final boolean alwaysTrue) {
		this.dist = dist;
		this.alwaysTrue = alwaysTrue;
	}
	public StaticReadFilters(final int dist, File f) throws FileNotFoundException {
		this.dist = dist;
		this.fasta = new IndexedFastaSequenceFile(f);
	}
	public StaticReadFilters(final int dist,final int mq, File f) throws FileNotFoundException {
		this.dist = dist;
		this.fasta = new IndexedFastaSequenceFile(f);
		this.minMQ = mq;
	}
	public StaticReadFilters(final int dist,final int mq, final int qSumMax, File f) throws FileNotFoundException {
		this.dist = dist;
		this.fasta = new IndexedFastaSequenceFile(f);
		this.minMQ = mq;
		this.qSumMax = qSumMax;
	}
	
	protected int getDist() {
		return dist;
	}
	public GenomicSequence getGS(){
		return genomicSeq;
	}


	/**
	 * Mates share a read name, so the first-of-pair flag is appended to keep them apart, e.g.
	 * "r1true" and "r1false"; unpaired reads use the bare name.
	 */
	protected boolean apply3(final RecordAndOffset r) {
		if (alwaysTrue) return true;
		String readKey = r.getRecord().getReadName();
		if (r.getRecord().getReadPairedFlag()) {
			readKey = readKey + r.getRecord().getFirstOfPairFlag();
		}
		if (readResultBuffer.containsKey(readKey)) {
			return readResultBuffer.get(readKey);
		}
		// Short-circuit order means mapping quality and clipping are checked only if the XT check
		// passes.
		boolean res = tagXTFilter(r) && r.getRecord().getMappingQuality() >= minMQ && softClippingFilter(r);		
		readResultBuffer.put(readKey,res);
		return res;
			}

	/**
	 * Adds the mismatch check to apply3, with its own cache, so a read must pass both.
	 */
	protected boolean apply4(final RecordAndOffset r) {
		if (alwaysTrue) return true;
		if (apply3(r) && mismatchFilter(r)) return true;
		return false;
	}

	/**
	 * Same as apply4 but with the lower quality-sum threshold and an NM floor of 2 instead of 3.
	 */
	protected boolean apply4alt(final RecordAndOffset r) {
	if (alwaysTrue) return true;
	if (apply3(r) && mismatchFilterAlt(r)) return true;
	return false;
}
	
	protected boolean softClippingFilter(final RecordAndOffset r) {
		final int startLength = getSoftClippingLength(r, true);
		final int endLength = getSoftClippingLength(r, false);
		final int sum = startLength+endLength;
		final int readLength = r.getRecord().getReadLength();
		// For example a 100-base read with 20 clipped at the start and 15 at the end gives 0.35,
		// above 0.3, so it fails.
		final double result = (double)sum/readLength;
		if (result > maxSoftClippingLength) return false;
		return true;
	}
	
	protected boolean mismatchFilter(final RecordAndOffset r) {
		return mismatchFilterInternal(r, qSumMax, readMismatchSumBuffer, 3);
	}
	
	protected boolean mismatchFilterAlt(final RecordAndOffset r) {
	return mismatchFilterInternal(r, qSumMaxAlt, readMismatchSumBuffer, 2);
	}

	// Sums the base qualities of all mismatching aligned bases and compares the sum against qSumMax
	protected boolean mismatchFilterInternal(final RecordAndOffset r, final int qSumMax, ReadBuffer<String, Integer> buffer, final int minNM) {
		// Without a reference file every read passes this filter.
		if (disable_mismatch_filter) return true;
		if (fasta == null) return true;
		// Reads with fewer than minNM edits pass without any reference lookup. Reads without an
		// NM tag are compared with the reference.
		final Integer nm = r.getRecord().getIntegerAttribute("NM");
		if (nm != null && nm < minNM) return true;
		
		String readKey = r.getRecord().getReadName();
		if (r.getRecord().getReadPairedFlag()) {
			readKey = readKey + r.getRecord().getFirstOfPairFlag();
		}
		// A cached sum is compared against the current call's threshold, not the one in force when
		// it was stored.
		if (buffer.containsKey(readKey)) {
			int mDiff = buffer.get(readKey);
			if (mDiff <= qSumMax) return true;
			return false;
		}
		if (currentSeq != r.getRecord().getReferenceName()){
			genomicSeq = new GenomicSequence(fasta, r.getRecord().getReferenceName());
			currentSeq = r.getRecord().getReferenceName();
		}
		// Alignment start is 1-based; subtracting one gives the offset used to index genomicSeq.
		int genomepos = r.getRecord().getAlignmentStart()-1;
		int readpos = 0;
		List<CigarElement> cel = r.getRecord().getCigar().getCigarElements();
		int pd = 0;
		char g;
		char rb;
		int qSum = 0;
		for( CigarElement ce : cel){		
			switch (ce.getOperator()) {
			// Each aligned base that differs from the reference, ignoring case, adds its quality;
			// e.g. mismatches of quality 30 and 40 give 70, which passes at 100 but fails at 50.
			case M:
				for (pd = 0; pd < ce.getLength(); pd++){
					g = Character.toUpperCase(genomicSeq.charAt(genomepos+pd));
					rb = Character.toUpperCase(r.getRecord().getReadString().charAt(readpos+pd));
					if (g != rb){
						qSum += r.getRecord().getBaseQualities()[readpos+pd];
					}
				}
				readpos += ce.getLength();
				genomepos += ce.getLength();
				break;
			// Soft-clipped and inserted bases consume read positions but not reference positions.
			case S:
				readpos += ce.getLength();
				break;
			case I:
				readpos += ce.getLength();
				break;
			// Deletions and skipped regions advance only the reference position.
			case D:
				genomepos += ce.getLength();
				break;
			case N:
				genomepos += ce.getLength();
				break;
			default:
				break;
			}
		}
		// The sum is stored before comparing, so later calls for this read skip the reference
		// walk.
		buffer.put(readKey,qSum);
		if (qSum <= qSumMax) return true;
		return false;
	}
	
	protected boolean tagXTFilter(final RecordAndOffset r){
		try{
			// Only an XT value of 'M' fails; a missing tag or one that cannot be read as a
			// character raises an exception caught below, and the read passes.
			if (r.getRecord().getCharacterAttribute("XT") != 'M') return true;
			return false;
		} catch (NullPointerException e){
			return true;
		} catch (SAMException e){
			return true;
		}
	}
	
	/**
	 * Only the first or last CIGAR element is examined, returning its length when it is a soft
	 * clip and zero otherwise.
	 */
	protected int getSoftClippingLength(final RecordAndOffset r, final boolean start) {
		final Cigar c = r.getRecord().getCigar();
		CigarElement ce;
		if (start) {
			ce = c.getCigarElement(0);
		} else {
			ce = c.getCigarElement(c.numCigarElements()-1);
		}
		if (ce.getOperator() == CigarOperator.S) return ce.getLength();
		return 0;
	}
	
	/**
	 * Returns false when any deletion or insertion in the read lies within dist reference bases of
	 * the locus position.
	 */
	protected boolean noProximalIndelInRead(final RecordAndOffset r, final LocationAndGenotype lg) {
		final List<CigarElement> cel = r.getRecord().getCigar().getCigarElements();
		final int pos = lg.getPos();
		int genomepos = r.getRecord().getAlignmentStart();
		int rp = -1;
		for( final CigarElement ce : cel){
			final int start = genomepos;
			switch (ce.getOperator()) {
			case M:
				genomepos += ce.getLength();
				break;
			case D:
				genomepos += ce.getLength();
				// For a 3-base deletion starting at 1000 (covering 1000 to 1002) and a locus at
				// 1006, the distance is min(4, 6) = 4, so with dist 5 the read fails.
				if ((pos >= start) && (pos < genomepos)) rp = 0; else rp = Math.min(Math.abs(pos-(genomepos-1)),Math.abs(pos-start));
				if (rp <= dist) return false;
				break;
			case N:
				genomepos += ce.getLength();
				break;
			case I:
				// genomepos is the reference base after the insertion; with genomepos 1010 and
				// locus 1005 the distance is 1010 - 1005 - 1 = 4.
				if (genomepos > pos) rp = genomepos-pos-1; else rp = pos-genomepos;
				if (rp <= dist) return false;
				break;
			default:
				break;
			}		
		}
		return true;
	}


	
	/**
	 * Expects the BAM path, the loci file and the FASTA path; the BAM index is taken as the BAM
	 * path plus ".bai".
	 */
	public static void main(final String[] args){
		for (int i = 0; i < args.length; i++) {
			System.out.println(args[i]);
		}
		
		final CMFloader inputdata = new CMFloader(); 
		final HashMap<String, LocationAndGenotype> loci = inputdata.loadData(new File(args[1]), 5);
		StaticReadFilters f;
		

		try {
			// If the FASTA cannot be opened the filter runs without a reference, and every read
			// then passes the mismatch check.
			f = new StaticReadFilters(5, new File(args[2]));
		} catch (FileNotFoundException e) {
			System.out.println(e);
			f = new StaticReadFilters(5);
		}
		
		
		
		final File bam = new File(args[0]);
		final File bai1 = new File(bam.getAbsolutePath()+".bai");
		SAMFileReader sam = new SAMFileReader(bam, bai1, true);
		sam.setValidationStringency(ValidationStringency.SILENT);
		// The first reader supplies only the header for the interval list; iteration uses a fresh
		// reader opened below.
		IntervalList intervals = new IntervalList(sam.getFileHeader());
		sam.close();
		for (LocationAndGenotype l : loci.values()) {
			intervals.add(l.getInterval());
		}
		intervals.sort();
		sam.close();
		
		sam = new SAMFileReader(bam, bai1, true);
		sam.setValidationStringency(ValidationStringency.SILENT);
		final SamLocusIterator it = new SamLocusIterator(sam,intervals,true);
		// Loci with no coverage are still emitted, contributing no records.
		it.setEmitUncoveredLoci(true);
		int reads = 0;
		int failed_xt = 0;
		int failed_s = 0;
		int failed_mm = 0;
		int failed_all = 0;
		boolean ff1;
		boolean ff2;
		boolean ff3;
		for (SamLocusIterator.LocusInfo l : it){		
			// A read is counted once for every locus it covers, not once overall.
			for (RecordAndOffset r : l.getRecordAndPositions()){
				reads++;
				ff1 = f.tagXTFilter(r);
				if (ff1 == false) failed_xt++ ;
				ff2 = f.softClippingFilter(r);
				if (ff2 == false) failed_s++;
				ff3 = f.mismatchFilter(r);
				if (ff3 == false) failed_mm++;
				// Counts only reads that fail all three filters at once.
				if (ff1 == false && ff2 == false && ff3 == false) failed_all++;
			}
		}
		System.out.println(reads);
		System.out.println("XT  "+failed_xt);
		System.out.println("S   "+failed_s);
		System.out.println("MM  "+failed_mm);
		System.out.println("ALL "+failed_all);
	}

}
