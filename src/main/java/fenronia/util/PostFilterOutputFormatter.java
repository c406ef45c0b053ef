package fenronia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Writes a separator-delimited table to standard output. The column list is fixed when the object
 * is built, and each printLine call writes one row in that column order.
 */
public class PostFilterOutputFormatter {
	private int ntumor;
	private int n;
	private char sep;
	private StringBuilder sb;
	private HashMap<String, String> values;

	private ArrayList<String> header = new ArrayList<String>();
	private HashSet<String> headerSet = new HashSet<String>();
	
	public PostFilterOutputFormatter(int ntumor, char sep, int n, String preHeader) {
		this.ntumor = ntumor;
		this.sep = sep;
		this.n = n;
		this.values = new HashMap<String,String>();
		
		// The pre-header text is printed before the header row. Lines passed to printPreLine
		// afterwards would appear after the header row.
		System.out.print(preHeader);
		
		printHeader();

	}

	private void printAndStore(String s) {
		this.header.add(s);
		this.headerSet.add(s);
		// Every column, including the first, is preceded by sep, so header and data lines both
		// begin with a separator.
		System.out.print(new StringBuilder().append(sep).append(s));
	}
	
	//ONLY FOR HEADER MATERIAL
	public void printPreLine (String s){
		System.out.print(s);
	}

	public void printLine() {
		sb = new StringBuilder();
		
		for(String k : this.header) {
			sb.append(sep);
			// A column with no value set appends "null". Keys that are not header names are
			// silently dropped.
			sb.append(this.values.get(k));
		}
		
		System.out.println(sb);
		
		// Values are cleared after each row, so nothing carries over to the next line.
		this.values= new HashMap<String,String> ();
	}
	

	public void set (String k, Integer s){
		// A null value throws NullPointerException from toString.
		this.values.put(k,s.toString());
	}
	
	public void set (String k, Boolean s){
		this.values.put(k,s.toString());
	}
	
	public void set (String k, String s){
		this.values.put(k,s.toString());
	}
	
	public void set (String k, Double s){
		this.values.put(k,s.toString());
	}
	
	public void set (String k, Float s){
		this.values.put(k,s.toString());
	}
	
	public void set (String k, int i, Integer s){
		String sample_id = getSampleID(i);		
		// The key must match a header name: k "poor_mapping_2" with i=0 gives
		// "tumor1_poor_mapping_2".
		this.values.put(sample_id + "_" + k ,s.toString());
	}
	
	public void set (String k, int i, Boolean s){
		String sample_id = getSampleID(i);		
		this.values.put(sample_id + "_" + k ,s.toString());
	}
	
	public void set (String k, int i, String s){
		String sample_id = getSampleID(i);		
		this.values.put(sample_id + "_" + k ,s.toString());
	}
	
	public void set (String k, int i, Double s){
		String sample_id = getSampleID(i);		
		this.values.put(sample_id + "_" + k ,s.toString());
	}
	
	public void set (String k, int i, Float s){
		String sample_id = getSampleID(i);		
		this.values.put(sample_id + "_" + k ,s.toString());
	}
	
	
	private String getSampleID(int i){
		// With ntumor=2: i=0 gives tumor1, i=1 gives tumor2, i=2 gives wt1, i=3 gives wt2.
		String sample_id = "tumor" + (i+1)	;
		if (i >= ntumor) {
			sample_id = "wt" + ((i +1) - ntumor);
		}
		return sample_id;
	}


	private void printHeader() {
		
		for(int i=0; i<this.n; i++) {
			String sample_id = getSampleID(i);
	
			// Only tumor samples get columns. Values set for a wt sample never reach the output.
			if (i < ntumor) { 
			
				printAndStore(sample_id + "_numReads_mQ0");
				printAndStore(sample_id + "_numReads_fail_softClippingFilter");
				printAndStore(sample_id + "_numReads_fail_mismatchFilter");
				printAndStore(sample_id + "_numReads_fail_tagXTFilter");
			
				// Number of positions in the read mapped as N in the cigar string
				printAndStore(sample_id + "_poor_mapping_2_N");
			
				// Number of positions in the read that have a mismatch to the reference base
				printAndStore(sample_id + "_poor_mapping_2_m");
			
				// Also same test but only for high quality reads
				printAndStore(sample_id + "_poor_mapping_2_mQ");	
			
				// This is a more relaxed version of the previous test in which we only want to remove those reads with a large number of mismatches 
				// and keep some other reads that might have mismatches because they are noisy
				printAndStore(sample_id + "_poor_mapping_2_mQ_relaxed_mismatch");
			
				// The overall test. Same filter with and without concordant pairs condition
				printAndStore(sample_id + "_poor_mapping_2");
				printAndStore(sample_id + "_number_of_recoverable_reads");
			
				// Get statistical info about the proximal indels in the position, their position relative to the mutation, and their lengths.
				printAndStore(sample_id + "_proximal_indels");
				printAndStore(sample_id + "_#_proximal_indels");
				printAndStore(sample_id + "_relative_insertion_positions");
				printAndStore(sample_id + "_relative_deletion_positions");
				
				// Per-sample column names, each printed once with a _Q0 and once with a _QSMQ suffix
				String[] header_words2 = {"_test1_MedianReadPosL",
							  "_test1_MedianReadPosR",
							  "_test1_MadReadPosL",
							  "_test1_MadReadPosR",
							  "_test1_ReadsWithAlternateAlleleAndCloseToMedianL",
							  "_test1_ReadsWithAlternateAlleleAndCloseToMedianR",
							  "_test2_number_of_wt_allele_reads",
							  "_test2_MedianReadPosL",
							  "_test2_MedianReadPosR",
							  "_test2_MadReadPosL",
							  "_test2_MadReadPosR",
							  "_test2_ReadsWithWTAlleleAndCloseToMedianL",
							  "_test2_ReadsWithWTAlleleAndCloseToMedianR",
							  "_clustered_reads_(test1L)", 
							  "_clustered_reads_(test2L)", 
							  "_clustered_reads_(test1R)", 
							  "_clustered_reads_(test2R)",
							  "_clustered_reads_(test3)",
							  };
				
				// All _Q0 columns come before all _QSMQ columns. Each tumor sample gets 14 + 18*2
				// + 2 = 52 columns, so the header has 52*ntumor + 10 columns.
				for (int j=0; j<header_words2.length; j++){
					printAndStore(sample_id + header_words2[j] + "_Q0");
				}
				
				for (int j=0; j<header_words2.length; j++){
					printAndStore(sample_id + header_words2[j] + "_QSMQ");
				}
				printAndStore(sample_id + "_clustered_reads_(test0_n_L)");
				printAndStore(sample_id + "_clustered_reads_(test0_n_R)");
			
			}
			
		}

		//Tests that go across samples
		String[] header_words = {
			"proximal_indel_filter_v2_change_2",
			"proximal_indel_filter_v2_change_3",
			"joint_clustered_position_alignment_filter_Q0",
			"joint_clustered_position_alignment_filter_QSMQ",			
			"tumor_duplicate_read_filter",
			"poor_mapping_2_M_low",
			"poor_mapping_2_M_high",
			"poor_mapping_2_rescue_condition",
			"poor_mapping_filter",
			"proximal_indels_filter",						  
		};
		
		for (int i=0; i<header_words.length; i++){
			printAndStore(header_words[i]);
		}
			
		// This newline ends the header row, because printAndStore never writes one.
		System.out.print("\n");
	
	}

}
