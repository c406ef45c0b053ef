/*
 * Computes per-position base counts across one or more BAM files and prints one tab-separated line
 * per locus, either over the intervals of a BED file or without an interval list. The constructors
 * read the intervals, open a reader and a locus iterator per BAM, and share one list of read
 * filters among the iterators. run() then advances all iterators in lockstep, tallies each locus
 * with three counters, and prints the counts of every sample side by side. main maps command-line
 * options onto these settings, and the ClinMut switches override several of them.
 */
package fenronia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.picard.filter.DuplicateReadFilter;
import net.sf.picard.filter.NotPrimaryAlignmentFilter;
import net.sf.picard.filter.SamRecordFilter;
import net.sf.picard.util.Interval;
import net.sf.picard.util.IntervalList;
import net.sf.picard.util.SamLocusIterator;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMSequenceDictionary;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 *
 * Calculates position-specific base and read coverage.
 * Provide a BED file specifying the interval/s from which read and base coverage
 * will be calculated.
 *
 */
public class ReadCoverage {public static String revision="40x_beta_3";


    /**
     * One reader per input BAM, in command-line order, closed at the end of run().
     */
    private final SAMFileReader []           samArray;
    /**
     * Sorted, de-duplicated intervals from the BED file, or null when no interval file is given.
     */
    private final IntervalList               intervals;
    /**
     * Locus iterators parallel to samArray; index i walks the file of samArray[i].
     */
    private final SamLocusIterator []        sliArray;
    private boolean                          outputTotalCoverage = false;
    private boolean                          outputStrand = false;
    /**
     * When set, run() prints three blocks of counts per line (q30, mut, wt) instead of the wt
     * block alone.
     */
    private boolean                          cmo = false; // clinMut Output
    /**
     * When set, run() appends the bases and qualities seen by the wt counter for the second half
     * of the samples.
     */
    private boolean                          qstring = false;
    private final byte                       minBaseQuality;
    private final int                        min_mq;
    private final boolean                    skip;
    /**
     * Filter handed to the mut and q30 counters; it depends on whether a fasta file was given.
     */
    private StaticReadFilters                readFilter;
    /**
     * Filter handed to the wt counter in run(), independent of the fasta option.
     */
    private StaticReadFilters                readFilter_all_true = new StaticReadFilters(0, true);

    /**
     *
     * @param outputTotal outputs total coverage (sum of counts plus N's)
     */
    public ReadCoverage(final File               intervalFile,
    					final File[]             files,
    		            final boolean            outputTotal,
    		            final boolean            useIndex,
    		            final byte               minQ,
    		            final int                mq,
    		            final boolean            outputStrand,
    		            final boolean            skip,
    		            final boolean            cmo,
    		            final boolean            qstring,
    		            final File               fasta)
    		            throws FileNotFoundException
    {

        // The first BAM supplies the sequence dictionary that orders and validates the intervals.
        this.intervals = readIntervalsFromBED(intervalFile,files[0]);


        this.samArray  = new SAMFileReader [files.length];
        this.sliArray  = new SamLocusIterator[files.length];
        this.minBaseQuality = minQ;
        this.min_mq = mq;
        this.skip = skip;
        this.cmo = cmo;
        this.qstring = qstring;
        // A named fasta file switches the mut/q30 filter to one built from that reference;
        // otherwise those counters get the same kind of filter as the wt counter.
        if(!"".equals(fasta.getName()))this.readFilter              = new StaticReadFilters(5,1,fasta);
        else this.readFilter                                  = new StaticReadFilters(0,true);
        init(files,outputTotal,useIndex,outputStrand);
    }
    
    /**
     * Whole-input variant with no BED file: intervals stays null, and cmo and qstring keep their
     * default false, so run() prints only the wt counts.
     */
    public ReadCoverage(final File[]             files,
            final boolean            outputTotal,
            final boolean            useIndex,
            final byte               minQ,
            final int                mq,
            final boolean            outputStrand,
            final boolean            skip)
	{
    	this.intervals        = null;
    	this.samArray         = new SAMFileReader [files.length];
    	this.sliArray         = new SamLocusIterator[files.length];
    	this.minBaseQuality   = minQ;
    	this.min_mq           = mq;
    	this.skip             = skip;
    	this.readFilter       = new StaticReadFilters(0,true);
    	init(files, outputTotal, useIndex, outputStrand);
	}

    /**
     * Opens every BAM and builds its locus iterator; it must run after intervals and min_mq are
     * set, because both are read here.
     */
    private void init(final File[]   files,
    		final boolean            outputTotal,
    		final boolean            useIndex,
    		final boolean            outputStrand) {
    	this.outputTotalCoverage = outputTotal;
    	this.outputStrand = outputStrand;
    	
    	// One filter list is shared by all iterators, so every sample drops duplicates,
    	// non-primary alignments and reads below min_mq in the same way.
    	final ArrayList<SamRecordFilter> filters = new ArrayList<SamRecordFilter>();

    	/* Remove reads marked as duplicate or dupl. alignments*/
    	filters.add(new DuplicateReadFilter());
    	/* Remove non-primary alignments */
    	filters.add(new NotPrimaryAlignmentFilter());
    	/* Remove by MQ */
    	filters.add(new MQFilter(min_mq));

    	/* create sam readers and filters for each samfile */
    	for( int i = 0 ; i < files.length ; i++){
    		// The index is expected next to the BAM, at its path plus ".bai".
    		final File baiFile =  new File(files[i].getAbsolutePath() + ".bai");
    		this.samArray[i] = new SAMFileReader(files[i], baiFile, true);
    		this.samArray[i].setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
    		/* check for equal sam dicts */
    		if(i > 0){
    			// Each dictionary is compared with the previous one, so a mismatch anywhere in the
    			// chain stops the program with exit code 1 before any counting.
    			if(!this.samArray[i].getFileHeader().getSequenceDictionary().equals(this.samArray[i-1].getFileHeader().getSequenceDictionary())){
    				System.err.println("Nonequal SAM dicts!");
    				System.exit(1);
    			}
    		}
    		this.sliArray[i] = new SamLocusIterator(this.samArray[i],this.intervals,useIndex);
    		// Emitting loci without reads keeps every iterator on the same sequence of positions,
    		// which run() depends on when it pairs the i-th locus of each sample.
    		this.sliArray[i].setEmitUncoveredLoci(true);
    		this.sliArray[i].setSamFilters(filters);
    	}
    }
    
        
	/**
	 * Reads the BED file into 1-based intervals, grouped by the reference order of the BAM's
	 * dictionary; lines on sequences missing from the dictionary are never added.
	 */
	private IntervalList readIntervalsFromBED(final File file,final File samFile){
		final String fieldSep = "\t"; // BED format is tab delimited
		final File baiFile    = new File(samFile.getAbsolutePath() + ".bai");
		// The reader is opened only to borrow its header and is closed right after the two lists
		// are created.
		final SAMFileReader sam = new SAMFileReader(samFile,baiFile,true);
		final IntervalList merged = new IntervalList(sam.getFileHeader());
		IntervalList unique = new IntervalList(sam.getFileHeader());
		sam.close();
		try {
			final ArrayList<String> lines = new ArrayList<String>();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = null;
			do {
				line = reader.readLine();
				if(line != null) lines.add(line);
			} while(line != null);
			reader.close();
			
			final SAMSequenceDictionary dict = merged.getHeader().getSequenceDictionary();
			// Intervals are added one sequence at a time in dictionary order, so the whole file is
			// scanned once per sequence.
			for(int i = 0; i < dict.size(); i++){
				final String seqName = dict.getSequence(i).getSequenceName();
			    /* add intervals */
				for(int j = 0; j < lines.size();j++){
					final String[] st = lines.get(j).split(fieldSep);
					// A line with a single field matches no branch below and is ignored.
					if(st.length > 0 && st[0].equals(seqName)){
						if(st.length == 2){
							// chromosome start => chromosome pos pos
							int x = Integer.valueOf(st[1])+1;
							// Interval name defaults to the sequence and the given coordinates
							// joined by underscores.
							merged.add(new Interval(st[0],x,x,false,st[0]+"_"+st[1]));
						} else if(st.length == 3) {
							// chromosome start end => chromosome start end
							merged.add(new Interval(st[0],Integer.valueOf(st[1])+1,Integer.valueOf(st[2]),
									false,st[0]+"_"+st[1]+"_"+st[2]));
						} else if(st.length >= 4) {
							// chromosome start end name
							merged.add(new Interval(st[0],Integer.valueOf(st[1])+1,Integer.valueOf(st[2]),
									false,st[3]));
						} 
					}
				}
			}
        } catch (Exception e) {
                // Any read or parse error, such as a non-numeric coordinate on a header line, ends
                // the program with exit code 1.
                e.printStackTrace();
                System.exit(1);
        }

        // The list is sorted before getUniqueIntervals, and the result is sorted again as it is
        // copied into the list that is returned.
        merged.sort();
        /* Remove dupl. intervals by getting the unique ones */
        final List<Interval> temp = merged.getUniqueIntervals();
        for(final Interval i : temp){
        	unique.add(i);
        }
		unique.sort();

		return unique;
	}
	
	/**
	 *  Runs the analysis.
	 * 
	 */
	public void run() {
		// List to store iterators
		final int n = this.sliArray.length;
		// The lists are built in sample order; index i always refers to the file of samArray[i].
		final ArrayList<Iterator<SamLocusIterator.LocusInfo>> it = new ArrayList<Iterator<SamLocusIterator.LocusInfo>>(n);
		// Fill list with iterators
		for( int i = 0; i < n; i++ ){
			it.add(this.sliArray[i].iterator());
		}
		// wt counter: the user's minimum base quality and strand setting, with the wt filter.
		final ReadBaseCounter counter1 = new ReadBaseCounter(outputTotalCoverage, outputStrand, this.minBaseQuality,this.readFilter_all_true); // wt
		// mut counter: strand columns always on, fixed minimum quality 30, fasta-dependent filter.
		final ReadBaseCounter counter2 = new ReadBaseCounter(outputTotalCoverage, true, (byte)30,this.readFilter); // mut
		// q30 counter: like mut but without strand columns.
		final ReadBaseCounter counter3 = new ReadBaseCounter(outputTotalCoverage, false, (byte)30,this.readFilter);
		boolean finished = false;
		while(!finished){
			// iterate over all samples and count
			boolean more = true;
			for(int i = 0; i < n; i++){
				// The loop stops as soon as any sample's iterator runs out, so every printed line
				// has a column block for each sample.
				more =  more && it.get(i).hasNext();
			}
			if(!more){
				finished = true;
				continue;
			}
			final StringBuilder counts1Text = new StringBuilder();//wt bases
			final StringBuilder counts2Text = new StringBuilder();//mut bases
			final StringBuilder counts3Text = new StringBuilder();//q30 bases
			final StringBuilder wtbases = new StringBuilder();
			final StringBuilder wtq = new StringBuilder();
			final StringBuilder outputString = new StringBuilder();
			// array to store total counts over all samples
			// 0-3 Forward counts
			// 4-7 Reverse counts
			// 8 N/Total
			final int [] total = new int[9];

			for (int sample = 0 ; sample < n ; sample++) {

				final SamLocusIterator.LocusInfo locus = it.get(sample).next();
				// Sequence and position are taken from the first sample, since the iterators are
				// in step.
				if(sample == 0){
					// create a string builder, append sequence and position
					outputString.append(locus.getSequenceName());
					outputString.append("\t");
					outputString.append(locus.getPosition());
				}
				// count on locus
				counter1.inc(locus);
				counter2.inc(locus);
				counter3.inc(locus);
				// get counts
				counts1Text.append("\t");
				counts1Text.append(counter1.toString());
				// get counts
				counts2Text.append("\t");
				counts2Text.append(counter2.toString());
				// get counts
				counts3Text.append("\t");
				counts3Text.append(counter3.toString());



				if(qstring) {
				    // Uses integer division: with n=2 only sample 1 contributes, and with n=3
				    // samples 1 and 2 contribute.
				    if(sample >= n/2) { // control for ligo; ctrl for clinmut
				    	for(final byte b: counter1.getBases()) {
				    		wtbases.append((char)b);
				    	}
				    	for(final byte q: counter1.getQualities()) {
				    		wtq.append(q);
				    		wtq.append(",");
				    	}
				    }
				}
				// calc sum on (counts + N)
				for( int i = 0 ; i < 9 ; i++){
					// A fresh counts array is read from the counter before init() clears it for
					// the next sample.
					total[i] = total[i] + counter1.getcounts()[i];
				}
				// reinit counter
				counter1.init();
				counter2.init();
				counter3.init();
			}

			// With cmo, each line carries per-sample blocks in the order q30, mut, then wt.
			if(cmo){
				outputString.append(counts3Text);
				outputString.append(counts2Text);
				outputString.append(counts1Text);
			} else {
				outputString.append(counts1Text);
			}
			if(qstring) {
			    outputString.append("\t");
			    outputString.append(wtbases);
			    outputString.append(";");
			    outputString.append(wtq);
			    // Removes the last character, which is the trailing comma after the final quality
			    // value.
			    outputString.deleteCharAt(outputString.length()-1);
			}
			// only output if not empty and not homogenous
			if(skip){ 
				// With total[8]=10 and A counts of 6 forward plus 4 reverse, 10 ==
				// total[0]+total[4], so the site is treated as homozygous and not printed.
				if(total[8] == 0 || // empty
						total[8] == total[0] + total[4] || // ref-a
						total[8] == total[1] + total[5] || // ref-c
						total[8] == total[2] + total[6] || // ref-g
						total[8] == total[3] + total[7]) // ref-t/u
					continue;
				else System.out.println(outputString); // non-ref-hom => output
			} else {
				System.out.println(outputString);
			}

		}
		// Readers are closed only after every locus has been printed.
		for (final SAMFileReader reader: this.samArray){
			reader.close();
		}
	}

	/**
	 * Parses options, treats all remaining arguments as BAM paths, and chooses the interval or
	 * whole-input constructor.
	 */
	public static void main(final String[] args) {
		final CommandLineParser parser = new GnuParser();
		final Options options = new Options();
		OptionBuilder.withArgName("file");       OptionBuilder.hasArg(); OptionBuilder.withDescription("bed file with intervals");
		options.addOption(OptionBuilder.create("interval"));
		options.addOption("total",      false, "add a fifth column with total coverage");
		options.addOption("strand",      false, "add columns with strand counts");
		options.addOption("noindex",    false, "do not use BAM index");
		options.addOption("skip",    false, "skip empty/homogenous sites");
		options.addOption("ntstring",    false, "add nucleotide and Q score string");
		options.addOption("clinmutoutput4",    false, "create input data for clinmut v4");
		options.addOption("clinmutoutput6",    false, "create input data for clinmut v5");

		OptionBuilder.withArgName("qual");       OptionBuilder.hasArg(); OptionBuilder.withDescription("minimum quality for a nt to be counted");
		options.addOption(OptionBuilder.create("qual"));
		
		OptionBuilder.withArgName("mq");       OptionBuilder.hasArg(); OptionBuilder.withDescription("minimum mapping quality");
		options.addOption(OptionBuilder.create("mq"));
		
		OptionBuilder.withArgName("fasta");       OptionBuilder.hasArg(); OptionBuilder.withDescription("indexed genome fasta file");
		options.addOption(OptionBuilder.create("fasta"));
		
		OptionBuilder.withArgName("version");   OptionBuilder.withDescription("print version and exit");
		options.addOption(OptionBuilder.create("version"));
		try {
            // parse the command line arguments
			final CommandLine line = parser.parse( options, args );
			if( line.hasOption( "version" ) ) {
				System.out.println(ReadCoverage.revision);
                System.exit(0);
			}
			// With no BAM paths, usage is printed and the program exits with status 0.
			if(line.getArgs().length == 0){
				final HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp( "test [OPTIONS] BAM_file_1 [BAM_file_2] ... [BAM_file_n]", options);
				System.exit(0);
			}

			boolean total   = false;
			boolean useIndex= true;
			boolean strand  = false;
			boolean skip    = false;
			boolean qstring = false;
			// CLINMUT
			boolean cmo     = false;
			byte minBaseQuality = 0;
			int mq = 0;
			String fasta = "";
			/* get remaining arguments */
			final File[] files = new File[line.getArgs().length];
			for(int i = 0; i < files.length ; i++){
				files[i] = new File(line.getArgs()[i]);
			}
			
			if( line.hasOption( "total" ))        { total = true; }
			if( line.hasOption( "noindex" ))      { useIndex = false; }
			if( line.hasOption( "strand" ))       { strand = true; }
			if( line.hasOption( "skip" ))         { skip   = true; }
			if( line.hasOption( "ntstring" ))     { qstring = true; }
			// The value is parsed with Byte.valueOf; any parse failure ends the program with exit
			// code 1.
			try{ if( line.hasOption( "qual" ))    { minBaseQuality = Byte.valueOf(line.getOptionValue("qual")).byteValue();} }
			catch(final Exception e){
				System.err.println(e);
				System.err.println("Wrong value for qual - must be between 0 and 255.");
				System.exit(1);
			}
			if( line.hasOption( "mq" ))           { mq = Integer.valueOf(line.getOptionValue("mq")).intValue(); }
			if( line.hasOption( "fasta" ))        { fasta = line.getOptionValue("fasta"); }
			// ClinMut mode forces skip, total and strand on, resets both quality thresholds to 0,
			// and turns the nucleotide string off.
			if( line.hasOption( "clinmutoutput4" ))      { cmo    = true;
			skip   = true;
			total  = true;
			strand = true; 
			minBaseQuality = 0;
			mq = 0; 
			qstring = false; }
			// Checked after clinmutoutput4, so when both are given the nucleotide string ends up
			// on.
			if( line.hasOption( "clinmutoutput6" ))      { cmo    = true;
			skip   = true;
			total  = true;
			strand = true; 
			minBaseQuality = 0;
			mq = 0; 
			qstring = true; }
			


			if(line.hasOption("interval"))
			{
				// When no fasta option is given, fasta is still "" and a File with an empty name
				// is passed.
				final ReadCoverage rc = new ReadCoverage(new File(line.getOptionValue("interval")),
						                                files,total,useIndex,
						                                minBaseQuality,mq,strand,skip,cmo,qstring,new File(fasta));
				rc.run();
			} else {
				// ClinMut output requires intervals, so it exits with code 1 when no interval file
				// is given.
				if(cmo){
					System.out.println("No interval file specified for ClinMut output");
					System.exit(1);
				} else {
					final ReadCoverage rc = new ReadCoverage(files,total,useIndex,minBaseQuality,mq,strand,skip);
					rc.run();
				}
			}
		}
		catch( final ParseException exp ) {
			System.out.println( "Unexpected exception:" + exp.getMessage() );
			System.exit(1);
		} catch( final FileNotFoundException exp ) {
			System.out.println( "File not found:" + exp.getMessage() );
			exp.printStackTrace();
			System.exit(1);
		}
	}

}
