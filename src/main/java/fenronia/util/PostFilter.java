/*
 * Re-checks each candidate locus from a loaded input file against several BAM files and prints one
 * row of filter columns per locus. The constructor loads the loci, header, tail and raw lines,
 * builds a sorted interval list over those loci, and opens one reader and one locus iterator per
 * BAM. run() advances all iterators in lockstep. It computes statistics only for the first ntumor
 * files, combines the per-sample results into joint filter flags, and prints through
 * PostFilterOutputFormatter. main parses options, builds one instance and calls run, which closes
 * every reader when it finishes.
 */
package fenronia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.picard.util.IntervalList;
import net.sf.picard.util.SamLocusIterator;
import net.sf.picard.util.SamLocusIterator.LocusInfo;
import net.sf.samtools.SAMFileReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PostFilter {

	/**
	 * Printed by the -version option.
	 */
	public static String revision = "40x_beta_2_update_20181005";

	/**
	 * run looks entries up by sequence name, a '|' and the 1-based position, so the loader's keys
	 * must follow that exact form.
	 */
	private HashMap<String, LocationAndGenotype> loci;
	/**
	 * Every header line but the last is printed as is; the last one is handed to the formatter.
	 * Tail lines are printed after all loci.
	 */
	private List<String> header, tail;
	/**
	 * The raw input line for each locus key, echoed by printPreLine ahead of that locus's computed
	 * columns.
	 */
	private HashMap<String, String> lines;

	private final SAMFileReader[] samArray;
	private final IntervalList intervals;
	/**
	 * One iterator per BAM, all over the same interval list, so calling next on each in turn keeps
	 * them on the same locus.
	 */
	private final SamLocusIterator[] sliArray;

	private byte minBaseQuality;
	private int minMQ;
	private File[] bamfiles;

	/**
	 * Count of leading BAM files treated as tumor; only these get statistics, and the files after
	 * them are just advanced.
	 */
	private int ntumor;
	private int proximal_indel_distance;

	private StaticReadFilters readFilter;

	/**
	 * Each BAM must have its index beside it, named as the BAM path plus ".bai". The process exits
	 * if two consecutive BAMs have different sequence dictionaries.
	 */
	public PostFilter(final File cmf, final File[] bam, byte minBaseQuality, int minMQ, int ntumor, int headerLines, File fasta) throws FileNotFoundException {

		CMFloader inputdata = new CMFloader();

		this.loci = inputdata.loadData(cmf, headerLines);
		this.header = inputdata.getHeader();
		this.tail = inputdata.getTail();
		this.lines = inputdata.getLineMap();

		this.minBaseQuality = minBaseQuality;
		this.minMQ = minMQ;
		this.ntumor = ntumor;
		this.bamfiles = bam;

		this.proximal_indel_distance = 5;

		 // main builds this File from an empty path when -fasta is absent; that case uses the
		 // boolean StaticReadFilters constructor instead of the reference-based one.
		 if(!"".equals(fasta.getName())){
			 this.readFilter = new StaticReadFilters(this.proximal_indel_distance, fasta);
		 } else {
			 this.readFilter = new StaticReadFilters(this.proximal_indel_distance, true);
		 }
		 
		// The first BAM is opened only to take its header for the interval list, and it is closed
		// right away.
		File baiFile = new File(bam[0].getAbsolutePath() + ".bai");
		SAMFileReader sam = new SAMFileReader(bam[0], baiFile, true);

		this.intervals = new IntervalList(sam.getFileHeader());
		sam.close();

		// One interval per locus; sorting puts them in reference order, which the locus iterators
		// walk through.
		for (LocationAndGenotype l : this.loci.values()) {
			this.intervals.add(l.getInterval());
		}
		this.intervals.sort();

		samArray = new SAMFileReader[bam.length];
		sliArray = new SamLocusIterator[bam.length];

		for (int i = 0; i < bam.length; i++) {

			baiFile = new File(bam[i].getAbsolutePath() + ".bai");
			samArray[i] = new SAMFileReader(bam[i], baiFile, true);

			this.samArray[i].setValidationStringency(SAMFileReader.ValidationStringency.SILENT);

			// Each dictionary is compared with the one before it, so passing the whole loop means
			// all of them are equal.
			if (i > 0 && !samArray[i].getFileHeader().getSequenceDictionary().equals(samArray[i - 1].getFileHeader().getSequenceDictionary())) {
				System.err.println("Nonequal SAM dicts!");
				System.exit(1);
			}

			// Emitting uncovered loci makes every iterator yield each interval position even with
			// no reads, which keeps the lockstep loop aligned across files.
			sliArray[i] = new SamLocusIterator(this.samArray[i], this.intervals, true);
			sliArray[i].setEmitUncoveredLoci(true);
		}
	}

	public void run() {

		int n = this.sliArray.length;
		List<Iterator<LocusInfo>> it = new ArrayList<Iterator<LocusInfo>>(n);
		for (int i = 0; i < n; i++)
			it.add(this.sliArray[i].iterator());
		boolean finished = false;
		String locus_key = "";
		byte alt = 0;
		char sep = '\t';

		// The header must hold at least one line; the last one goes to the formatter with its
		// final character removed.
		int hs = this.header.size();
		for (int i = 0; i < hs - 1; i++)
			System.out.println(this.header.get(i)); 

		String hl = this.header.get(hs - 1);
		PostFilterOutputFormatter pfof = new PostFilterOutputFormatter(ntumor, sep, n, hl.substring(0,hl.length()-1) );

		while (!finished) {

			boolean more = true;

			// The loop ends as soon as any iterator is exhausted.
			for (int i = 0; i < n; i++) {
				more = more && it.get(i).hasNext();
			}
			if (more) {


				// These accumulators are rebuilt for every locus; each list gets one entry per
				// tumor sample, in file order.
				List<Boolean> clusterdPositions = new ArrayList<Boolean>();
				List<Boolean> clusterdPositions_QSMQ = new ArrayList<Boolean>();
				
				List<Integer> test0_n_min_list = new ArrayList<Integer>();
				
				List<Integer> mapf_N_list = new ArrayList<Integer>();
				List<Integer> mapf_mQ_list = new ArrayList<Integer>();
				Boolean mapping_filter_all = true;
				List<Boolean> mapping_filter_poor_mapping2 = new ArrayList<Boolean>();
				
				Boolean  proximal_indels_filter = true;
				Boolean  prox_indel_filter_v2_no_alt_read_nearby_indels = true; 
				Boolean  prox_indel_filter_v2_too_many_overlapping_deletions = true;
				Boolean  proximal_indels_filter_rescue_high_coverage = true;
				List<Integer>  proximal_indels_filter_indel_counts = new ArrayList<Integer>();
				
				
				for (int i = 0; i < n; i++) {

					LocusInfo locusInfo = it.get(i).next();

					// The locus key, alt allele and echoed line come from the first file only; the
					// other iterators are taken to be at the same position.
					if (i == 0) {
						locus_key = locusInfo.getSequenceName() + "|" + locusInfo.getPosition();
						alt = this.loci.get(locus_key).getAlt();
						pfof.printPreLine(this.lines.get(locus_key));
					}

					// Files at index ntumor and above are consumed to stay aligned but contribute
					// no columns here.
					if (i < this.ntumor) {


						boolean is_paired = !locusInfo.getRecordAndPositions().isEmpty() && locusInfo.getRecordAndPositions().get(0).getRecord().getReadPairedFlag();
						int poor_mapping2_minMQ = 30;
						if (is_paired == true) {
							// The first read's paired flag picks the mapping quality cutoff for
							// this locus: 40 for paired reads, otherwise 30 (also when it has no reads).
							poor_mapping2_minMQ = 40;
						} 


						LocusStatistics ls = new LocusStatistics(this.minBaseQuality, this.minMQ, locusInfo, alt,
								this.bamfiles[i], this.loci.get(locus_key), poor_mapping2_minMQ, this.readFilter);

						pfof.set("numReads_mQ0", i, ls.getNumReads_mQ0());
						pfof.set("numReads_fail_softClippingFilter", i, ls.getNumReads_fail_softClippingFilter());
						pfof.set("numReads_fail_mismatchFilter", i, ls.getNumReads_fail_mismatchFilter());
						pfof.set("numReads_fail_tagXTFilter", i, ls.getNumReads_fail_tagXTFilter());

						
						int mapf_N =  ls.getCountsQ(alt);
						int mapf_m =  ls.getCountsQ_no_indels(alt);
						int mapf_mQ = ls.getCountsQMQ2_no_indels(alt);
						int mapf_mQ_relaxed_mismatch = ls.getCountsQMQ2_no_indels_relaxed_mismatch(alt);
						mapf_N_list.add(mapf_N);
						mapf_mQ_list.add(mapf_mQ);
						
						// True means the sample passes. For example, N=10 gives a threshold of
						// ceil(0.6*11)=7, so it passes when mQ>=7; N below 4 never passes.
						boolean poor_mapping2 = (mapf_mQ >= getMappingFilterThreshold(mapf_N)) && (mapf_N >=4);

						pfof.set("poor_mapping_2_N", i, mapf_N);
						pfof.set("poor_mapping_2_m", i, mapf_m);
						pfof.set("poor_mapping_2_mQ", i, mapf_mQ);
						pfof.set("poor_mapping_2_mQ_relaxed_mismatch", i, mapf_mQ_relaxed_mismatch);
						pfof.set("poor_mapping_2", i, poor_mapping2 );

						mapping_filter_all = mapping_filter_all && poor_mapping2;
						mapping_filter_poor_mapping2.add(poor_mapping2);
						 
						// The allowed count of proximal insertions and deletions is below 3, or
						// below 2 when coverage is under 30. Both counts must stay under it for
						// prox_gap to be true.
						long threshold_y = 3;
						if (ls.getCoverage() < 30) threshold_y = 2;
						
						boolean prox_gap = (ls.getProximalInsCount2() < threshold_y && ls.getProximalDelCount2() < threshold_y);
						
						pfof.set("number_of_recoverable_reads", i, ls.getRecoveryReadCounts(alt) );
						pfof.set("proximal_indels", i, prox_gap);
						pfof.set("#_proximal_indels", i, ls.getProximalGapCount2());
						pfof.set("relative_insertion_positions", i, ls.get_relative_insertion_positions());
						pfof.set("relative_deletion_positions", i, ls.get_relative_deletion_positions());

						// A single tumor sample with 3 or more alt reads near an insertion or
						// deletion sets this flag false for the whole locus.
						if ((ls.getProximalAltInsCount() >= 3) || (ls.getProximalAltDelCount()  >= 3)) {
								prox_indel_filter_v2_no_alt_read_nearby_indels = false;
						}
						if ( (ls.getOverlapppingDelCount()) >= 3 ) {
							prox_indel_filter_v2_too_many_overlapping_deletions = false;
						}
						
						
						proximal_indels_filter = proximal_indels_filter &&  prox_gap;
						// The high-coverage rescue stays possible only if every tumor sample has
						// coverage of at least 100.
						proximal_indels_filter_rescue_high_coverage = proximal_indels_filter_rescue_high_coverage  && (ls.getCoverage() >= 100);
						proximal_indels_filter_indel_counts.add( ls.getProximalGapCount2()  );
						
						
						// The Q0 and QSMQ variants each append one test3 result per tumor sample
						// to their own list.
						DuplicateFilter_test1to3(ls.getDuplicateReadTest1(),ls.getDuplicateReadTest2(),pfof,clusterdPositions,i,"_Q0");
						DuplicateFilter_test1to3(ls.getDuplicateReadTest1_QSMQ(),ls.getDuplicateReadTest2_QSMQ(),pfof,clusterdPositions_QSMQ,i,"_QSMQ");

						ClusteredPosition_test0 cpt0 = new ClusteredPosition_test0(locusInfo, alt, poor_mapping2_minMQ, this.loci.get(locus_key), this.readFilter);
						pfof.set("clustered_reads_(test0_n_L)", i, cpt0.get_n_L());
						pfof.set("clustered_reads_(test0_n_R)", i, cpt0.get_n_R()); 
						test0_n_min_list.add(cpt0.get_n_min());
					}
				}
				pfof.set("proximal_indel_filter_v2_change_2", prox_indel_filter_v2_no_alt_read_nearby_indels );
				pfof.set("proximal_indel_filter_v2_change_3", prox_indel_filter_v2_too_many_overlapping_deletions );

				boolean prox_indel_filter_rescue = false;
				// The rescue reads only the first two tumor samples, so with one tumor sample it
				// stays false. Counts 1 and 3 qualify in either order, while 2 and 2 do not.
				if( proximal_indels_filter_indel_counts.size() > 1) {
					prox_indel_filter_rescue = proximal_indels_filter_rescue_high_coverage && ( (proximal_indels_filter_indel_counts.get(0) <= 1 && proximal_indels_filter_indel_counts.get(1) <= 3) || (proximal_indels_filter_indel_counts.get(1) <= 1 && proximal_indels_filter_indel_counts.get(0) <= 3) ) ;
				}
				
				
				// With FLRT at or below -8 the filter fails only when every sample's test3 is
				// false; above -8 one false fails it. An empty list fails at or below -8 and
				// passes above it.
				boolean allFalse = true;
				boolean anyFalse = false;
				boolean passClusteredReadFilter = true;
				for(Boolean bcp:clusterdPositions){
					if(bcp==false) anyFalse=true;
					else allFalse = false;
				}
				if(loci.get(locus_key).getFLRT()<=-8.0 && allFalse==true){ 
					passClusteredReadFilter = false;
				}
				if(loci.get(locus_key).getFLRT()>-8.0 && anyFalse==true){ 
					passClusteredReadFilter = false;
				}
				pfof.set("joint_clustered_position_alignment_filter_Q0", passClusteredReadFilter);
				
				// Same rule as the Q0 block, applied to the QSMQ test3 results.
				allFalse = true;
				anyFalse = false;
				boolean passClusteredReadFilter_QSMQ = true;
				for(Boolean bcp:clusterdPositions_QSMQ){
					if(bcp==false) anyFalse=true;
					else allFalse = false;
				}
				if(loci.get(locus_key).getFLRT()<=-8.0 && allFalse==true){ 
					passClusteredReadFilter_QSMQ = false;
				}
				if(loci.get(locus_key).getFLRT()>-8.0 && anyFalse==true){ 
					passClusteredReadFilter_QSMQ = false;
				}
				pfof.set("joint_clustered_position_alignment_filter_QSMQ", passClusteredReadFilter_QSMQ);
				
				// True when at least one tumor sample has test0 n_min of 4 or more; an empty list
				// gives false.
				boolean all_below_4 = true; 
				for(Integer n_min:test0_n_min_list){
					if(n_min>=4) all_below_4 = false;
				}
				boolean test0_v7 = !all_below_4;
				pfof.set("tumor_duplicate_read_filter", test0_v7);

				Integer mapf_tumor_mQ, mapf_control_mQ;
				
				mapf_tumor_mQ = mapf_N_list.get(0);
				mapf_control_mQ = mapf_mQ_list.get(0);
				Boolean mapf_rescue = false;
				Integer M_low = -1;
				Integer M_high = -1;
				Double f_low = 0.5;
				Double f_high = 0.7;
				
				// rescue when exactly one of the first two samples passes the poor-mapping test
				if(mapf_N_list.size() > 1){
					// For example, if sample 0 passes and sample 1 fails, with N0=10 and N1=5,
					// then M_low=max(2,ceil(2.5))=3 and M_high=max(4,ceil(7.0))=7. The rescue
					// holds when mQ1>=3 and mQ0>=7.
					if (mapping_filter_poor_mapping2.get(0) && !(mapping_filter_poor_mapping2.get(1))){
						M_low = (int) Math.max(2, Math.ceil( f_low*mapf_N_list.get(1) ) );
						M_high = (int) Math.max(4, Math.ceil( f_high*mapf_N_list.get(0) ) );
						if (mapf_mQ_list.get(1) >= M_low ){
							if(mapf_mQ_list.get(0) >= M_high ){ mapf_rescue = true;}
						}	
					}
					// Mirror case with the roles of samples 0 and 1 swapped; when neither branch
					// runs, M_low and M_high are printed as -1.
					if (! mapping_filter_poor_mapping2.get(0) && mapping_filter_poor_mapping2.get(1)) {
						M_low = (int) Math.max(2, Math.ceil( f_low*mapf_N_list.get(0) ) );
						M_high = (int) Math.max(4, Math.ceil( f_high*mapf_N_list.get(1) ) );
						if (mapf_mQ_list.get(0) >= M_low ){
							if(mapf_mQ_list.get(1) >= M_high ){ mapf_rescue = true;}
						}	
					}
				}

				pfof.set("poor_mapping_2_M_low", M_low);
				pfof.set("poor_mapping_2_M_high", M_high);
				pfof.set("poor_mapping_2_rescue_condition", mapf_rescue);
				
				// The locus passes poor mapping when every tumor sample passes on its own or the
				// two-sample rescue holds.
				Boolean poor_mapping_2_final = (mapping_filter_all || mapf_rescue);
				pfof.set("poor_mapping_filter", poor_mapping_2_final);				
				
				
				// The base result or its high-coverage rescue must hold, and both v2 conditions
				// must still be true.
				pfof.set("proximal_indels_filter", (proximal_indels_filter || prox_indel_filter_rescue) && prox_indel_filter_v2_no_alt_read_nearby_indels && prox_indel_filter_v2_too_many_overlapping_deletions  );
				
				
				// Writes the row from the values set above, so every set call for this locus has
				// to come before this.
				pfof.printLine();


			} else
				finished = true;
		}
		

		// The readers are closed only after all loci are printed, since the iterators read through
		// them.
		for (int i = 0; i < this.tail.size(); i++)
			System.out.println(this.tail.get(i));
		for (SAMFileReader r : this.samArray)
			r.close();
	}

	/**
	 * The first positional argument is the locus file; the rest are BAMs, the first n of them
	 * tumor. Defaults are qual 30, mq 20, n 2 and h 4.
	 */
	public static void main(String[] args) {
		CommandLineParser parser = new GnuParser();

		Options options = new Options();
		OptionBuilder.withArgName("qual");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("minimum quality for a nt to be counted");
		options.addOption(OptionBuilder.create("qual"));

		OptionBuilder.withArgName("mq");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("minimum mapping quality");
		options.addOption(OptionBuilder.create("mq"));

		OptionBuilder.withArgName("n");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("number n of tumor BAM files (default = 2)");
		options.addOption(OptionBuilder.create("n"));

		OptionBuilder.withArgName("h");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("number header lines (default = 4)");
		options.addOption(OptionBuilder.create("h"));

		OptionBuilder.withArgName("version");
		OptionBuilder.withDescription("print version and exit");
		options.addOption(OptionBuilder.create("version"));
		
		OptionBuilder.withArgName("fasta");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("indexed genome fasta file");
		options.addOption(OptionBuilder.create("fasta"));
		
		try {
			CommandLine line = parser.parse(options, args);
			if (line.hasOption("version")) {
				System.out.println(revision);
				System.exit(0);
			}
			if (line.getArgs().length == 0) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("cmpost [OPTIONS] clinmut_file tumor_BAM_file_1 [tumor_BAM_file_2] ... [tumor_BAM_file_n] normal_BAM_file_1 [normal_BAM_file_2] ... [normal_BAM_file_m]", options);
				System.exit(0);
			}
			byte minBaseQuality = 30;
			// Any failure parsing qual prints the exception and exits with status 1.
			try {
				if (line.hasOption("qual")) {
					minBaseQuality = Byte.valueOf(line.getOptionValue("qual"));
				}
			} catch (Exception e) {
				System.err.println(e);
				System.err.println("Wrong value for qual - must be between 0 and 255.");
				System.exit(1);
			}
			int mq = 20;
			if (line.hasOption("mq")) {
				mq = Integer.valueOf(line.getOptionValue("mq"));
			}
			
			int nt = 2;
			if (line.hasOption("n")) {
				nt = Integer.valueOf(line.getOptionValue("n"));
			}

			int h = 4;
			if (line.hasOption("h")) {
				h = Integer.valueOf(line.getOptionValue("h"));
			}
			
			String fasta = "";
			if (line.hasOption("fasta")) {
				fasta = line.getOptionValue("fasta");
			}

			// More BAMs than n are required, so at least one normal is present. With n=2 that
			// means at least four positional arguments, the locus file plus three BAMs.
			File[] files = new File[line.getArgs().length - 1];
			if (files.length <= nt) {
				System.err.println("Wrong value for n or not enough files in argument list - add at least n+1 files to the BAM file list.");
				System.exit(1);
			}
			for (int i = 0; i < files.length; i++)
				files[i] = new File(line.getArgs()[i + 1]);
			PostFilter pf = new PostFilter(new File(line.getArgs()[0]), files, minBaseQuality, mq, nt, h, new File(fasta) );
			pf.run();
		} catch (ParseException exp) {
			System.out.println("Unexpected exception:" + exp.getMessage());
			System.exit(1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * An empty list divides 0 by 0 and returns NaN.
	 */
	public double getMeanMQQ(List<Integer> test) {
		double n = 0;
		for (int x: test) n += x;
	    n /= test.size();
	    return n;
	}
	public double getMedianMQQ(List<Integer> test) {
		Double[] m = new Double[test.size()];
		for (int i = 0; i < test.size(); i++) m[i] = (double) test.get(i);
		return median(m);
	}
	/**
	 * Sorts the array in place. An empty array returns 0, and an even length averages the two
	 * middle values, so 4,1,3,2 becomes 1,2,3,4 and gives 2.5.
	 */
	private double median(Double[] m) {
	    if(m.length == 1) return m[0];
	    if(m.length == 0) return 0;
	    Arrays.sort(m);
	    int middle = m.length/2;
	    if (m.length%2 == 1) {
	        return m[middle];
	    } else {
	        return (m[middle-1] + m[middle]) / 2.0;
	    }
	}
	
	/**
	 * N up to 4 gives 4. Larger N gives ceil(0.6*(N+1)) with a floor of 4, for example N=5 gives
	 * ceil(3.6)=4 and N=7 gives ceil(4.8)=5.
	 */
	private int getMappingFilterThreshold(int N){
		if(N <= 4){
			return 4;
		} else {
			return (int) Math.max(4, Math.ceil( 0.6*(N+1) ) );
		}
	}
	
	/**
	 * Writes the six intermediate values of both tests under column names carrying the suffix,
	 * then adds this sample's test3 result to clusterdPositions.
	 */
	private void DuplicateFilter_test1to3(DuplicateFilter_test test1, DuplicateFilter_test test2, PostFilterOutputFormatter pfof,
			List<Boolean> clusterdPositions, int i, String suffix){
		
		boolean jcp_test1L = test1.getResultTest();
		boolean jcp_test1R = test1.getResultTestR();
		pfof.set("test1_MedianReadPosL"+suffix, i, test1.get_test_intermediate_values().get(0));
		pfof.set("test1_MedianReadPosR"+suffix, i, test1.get_test_intermediate_values().get(1));
		pfof.set("test1_MadReadPosL"+suffix, i, test1.get_test_intermediate_values().get(2));
		pfof.set("test1_MadReadPosR"+suffix, i, test1.get_test_intermediate_values().get(3));
		pfof.set("test1_ReadsWithAlternateAlleleAndCloseToMedianL"+suffix, i, test1.get_test_intermediate_values().get(4));
		pfof.set("test1_ReadsWithAlternateAlleleAndCloseToMedianR"+suffix, i, test1.get_test_intermediate_values().get(5));

		boolean isTest2L = test2.getResultTest();
		boolean isTest2R = test2.getResultTestR();
		pfof.set("test2_number_of_wt_allele_reads"+suffix, i, test2.get_basePos_len());
		pfof.set("test2_MedianReadPosL"+suffix, i, test2.get_test_intermediate_values().get(0));
		pfof.set("test2_MedianReadPosR"+suffix, i, test2.get_test_intermediate_values().get(1));
		pfof.set("test2_MadReadPosL"+suffix, i, test2.get_test_intermediate_values().get(2));
		pfof.set("test2_MadReadPosR"+suffix, i, test2.get_test_intermediate_values().get(3));
		pfof.set("test2_ReadsWithWTAlleleAndCloseToMedianL"+suffix, i, test2.get_test_intermediate_values().get(4));
		pfof.set("test2_ReadsWithWTAlleleAndCloseToMedianR"+suffix, i, test2.get_test_intermediate_values().get(5));
		
		
		// A side fails when test1 is false and test2 is true on it, and test3 is false if either
		// the left or the right side fails.
		boolean test3_a = (!jcp_test1L && isTest2L);
		boolean test3_b = (!jcp_test1R && isTest2R);
		boolean test3 = !( test3_a || test3_b );
		
		pfof.set("clustered_reads_(test1L)"+suffix, i, jcp_test1L);
		pfof.set("clustered_reads_(test2L)"+suffix, i, isTest2L);
		pfof.set("clustered_reads_(test1R)"+suffix, i, jcp_test1R);
		pfof.set("clustered_reads_(test2R)"+suffix, i, isTest2R);
		pfof.set("clustered_reads_(test3)"+suffix, i, test3);

		clusterdPositions.add(test3);
	}
}
