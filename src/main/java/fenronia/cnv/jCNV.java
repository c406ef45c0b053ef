/*
 * Counts reads per gene. The constructor maps transcripts to genes from a tab-separated xref file,
 * loads exons per chromosome from a BED file and builds one interval tree per chromosome. run then
 * streams a SAM/BAM file, finds the exons each read touches in its chromosome's tree and adds one
 * to each gene they belong to. The constructor must fill the gene map, zeroed counts and trees
 * before run reads them. Gene counts go to stdout, progress and totals to stderr.
 */
package fenronia.cnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class jCNV {
	
	/**
	 * Chromosome to its exons, sorted by start.
	 */
	HashMap<String,ArrayList<Transcript>> exons;
	/**
	 * Gene to read count; only genes named in the xref have keys.
	 */
	HashMap<String,Integer> counts = new HashMap<String,Integer>();
	/**
	 * Transcript name to gene name, taken from the xref columns.
	 */
	HashMap<String,String> genes = new HashMap<String,String>();
	/**
	 * Chromosome to the root of its exon tree.
	 */
	HashMap<String,BinaryNode> bsts = new HashMap<String,BinaryNode>();

	public jCNV(File bed, File xref, int readLength, int maxLeafSize, int trcol, int genecol) {

		System.err.print("tr -> genes = ");

		int x = 0;
		try {
			// build gene hash
			BufferedReader b = new BufferedReader(new InputStreamReader(new FileInputStream(xref)));
			String line;
			while ((line = b.readLine()) != null) {
				String[] words = line.trim().split("\t");

				// The first xref line is a header: its two chosen column names finish the stderr
				// message, and the line is not mapped.
				if (x == 0) {
					System.err.println(words[trcol] + " -> " + words[genecol]);
					x += 1;
					continue;
				}

				this.genes.put(words[trcol],words[genecol]);
				// Every xref gene starts at zero, so genes without reads still appear in the
				// output.
				this.counts.put(words[genecol],0);
			}
			b.close();
		} catch (Exception e) {
			// A failed xref read exits, so no count runs on a partly filled gene map.
			e.printStackTrace();
			System.exit(1);
		}

		System.err.println("tree");
		TranscriptMap transMap = new TranscriptMap(bed);
		this.exons = transMap.getExons(); 

		// Build the binary search tree
		BinarySearchTree bst = new BinarySearchTree();
		for (String chr : this.exons.keySet()) {
			// minDifference is readLength*3: a split is made only where each exon on the left
			// stops at least that far before the first exon on the right starts, so a read up to
			// three times readLength long cannot overlap both sides.
			BinaryNode t = bst.constructTree(this.exons.get(chr), maxLeafSize, readLength*3);
			this.bsts.put(chr,t);
		}
	}

	public void run(File sam, Integer min_mq) {
		
		System.err.println("Processing " + sam + " (MQ >= " + min_mq + ")");
		SAMFileReader bsam = new SAMFileReader(sam);
		bsam.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMRecordIterator si = bsam.iterator();
		int c = 0;
		int cabs = 0;
		// c counts every record, skipped ones included; at each 10,000,000 it is folded into cabs
		// and a timestamped progress line is printed.
		int inc = 10000000;
		int missed_reads = 0;
		int assigned_reads = 0;
		int hits = 0;
		int no_hits = 0;
		int hits_tmp = 0;

		while (si.hasNext()) {

			if (++c == inc) {
				cabs += c;
				c = 0;

				DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Date date = new Date();
				System.err.println(cabs + " reads done... (" + dateFormat.format(date) + ")");
			}

			SAMRecord samRecord = si.next();

			// Skip duplicate and low mapping quality records
			if (samRecord.getDuplicateReadFlag() || samRecord.getMappingQuality() < min_mq) {
				continue;
			}
			// SAMRecord is 1-based.
			String chr = samRecord.getReferenceName();
			int r_start = samRecord.getAlignmentStart();
			// Stop is inclusive: a 100-base read aligned at 1000 spans 1000 to 1099.
			int r_stop = r_start + samRecord.getReadLength() - 1;

			// Assign reads to exons
			if (bsts.containsKey(chr)) {
				// Searching by the read's end reaches the leaf holding every exon it can overlap,
				// since exons right of a split all start at or after the split value.
				ArrayList<Transcript> l = bsts.get(chr).search(r_stop);
				HashSet<String> geneSet = new HashSet<String>();
				for(Transcript t : l) {
					// An exon matches when the read's start or its end lies within the exon's
					// inclusive range.
					if ((r_start >= t.start && r_start <= t.stop) || (r_stop >= t.start && r_stop <= t.stop)) {//if in exon
						// The set holds each gene once per read, so a read touching two exons of
						// one gene adds one to it.
						geneSet.add(this.genes.get(t.name));
					}
				}

				if (geneSet.size() > 0) {
					assigned_reads += 1;
					hits_tmp = 0;
					for (String g : geneSet) {
						// A transcript absent from the xref has no counted gene; a read whose
						// genes all miss is tallied in no_hits.
						if (counts.containsKey(g)) {
							counts.put(g,counts.get(g) + 1);
							hits_tmp += 1;
						}
					}
					if (hits_tmp == 0) {
						no_hits += 1;
					}
					else {
						hits += 1;
					}
				}
			}
			else {
				// Only reads on a chromosome without a tree count as missed; reads on a known
				// chromosome that touch no exon enter neither total.
				missed_reads += 1;
			}
		}
		bsam.close();

		// print
		ArrayList<String> keys = new ArrayList<String>(this.counts.keySet());
		Collections.sort(keys);

		for (String k : keys) {
			System.out.println(k + "\t" + this.counts.get(k));
		}

		// print some stats
		cabs += c;
		// Adds the records read since the last progress line, giving the full total.
		System.err.println(cabs + " reads total");
		System.err.println(missed_reads + " reads w/o chromosome");
		System.err.println(assigned_reads + " reads assigned to exons");
		System.err.println(hits + " reads with at least one hit to gene table");
		System.err.println(no_hits + " reads with no hit to gene table");

	}

	public static void main(String[] args)
	{
		CommandLineParser parser = new GnuParser();
		Options options = new Options();

		// OptionBuilder keeps these settings in static state that create consumes, so each
		// option's calls must run right before its own create.
		OptionBuilder.withArgName("bed");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("bed file");
		options.addOption(OptionBuilder.create("bed"));

		OptionBuilder.withArgName("xref");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("xref file");
		options.addOption(OptionBuilder.create("xref"));

		OptionBuilder.withArgName("mq");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("minimum mapping quality");
		options.addOption(OptionBuilder.create("mq"));

		OptionBuilder.withArgName("maxLeafSize");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("max. leaf size");
		options.addOption(OptionBuilder.create("maxLeafSize"));

		OptionBuilder.withArgName("readLength");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("max. read length");
		options.addOption(OptionBuilder.create("readLength"));

		OptionBuilder.withArgName("trcol");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("transcript column");
		options.addOption(OptionBuilder.create("trcol"));

		OptionBuilder.withArgName("genecol");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("gene column");
		options.addOption(OptionBuilder.create("genecol"));

		try {
			CommandLine line = parser.parse(options,args);
			// Without a positional argument, usage is printed and the program exits with status 0.
			if(line.getArgs().length == 0) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("test [OPTIONS] SAM/BAM_file", options);
				System.exit(0);
			}

			// Defaults hold when an option is absent; trcol and genecol are zero-based column
			// indexes into each xref line.
			int mq = 20;
			int maxLeafSize = 10;
			int readLength = 100;
			int trcol = 0;
			int genecol = 4;
			String bed = "";
			String xref = "";
			
			// The first positional argument is the SAM/BAM file. Missing required options exit
			// with status 1.
			File f = new File(line.getArgs()[0]);
			if( line.hasOption( "maxLeafSize" ) ) {
				maxLeafSize = Integer.valueOf(line.getOptionValue("maxLeafSize"));
			}
			if( line.hasOption( "readLength" ) ) {
				readLength = Integer.valueOf(line.getOptionValue("readLength"));
			}
			if( line.hasOption( "mq" ) ) {
				mq = Integer.valueOf(line.getOptionValue("mq"));
			}
			if( line.hasOption( "genecol" ) ) {
				genecol = Integer.valueOf(line.getOptionValue("genecol"));
			}
			if( line.hasOption( "trcol" ) ) {
				trcol = Integer.valueOf(line.getOptionValue("trcol"));
			}
			if( line.hasOption( "bed" ) ) {
				bed = line.getOptionValue("bed");
			}
			else {
				System.err.println("Error: no input bed file");
				System.exit(1);
			}
			if( line.hasOption( "xref" ) ) {
				xref = line.getOptionValue("xref");
			}
			else {
				System.err.println("Error: no input xref file");
				System.exit(1);
			}
			
			jCNV jc = new jCNV(new File(bed), new File(xref), readLength, maxLeafSize, trcol, genecol);
			jc.run(f,mq);
			
		} catch (ParseException exp) {
			System.err.println("Unexpected exception:" + exp.getMessage());
			System.exit(1);
		}		

	}

}
