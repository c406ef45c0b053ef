package fenronia.cnv;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Loads a 12-column BED file into per-chromosome exon lists, per-name record lists and length
 * maps.
 */
public class TranscriptMap {

	private HashMap<String,ArrayList<Transcript>> exons;
	private HashMap<String,ArrayList<Transcript>> transcripts;
	private HashMap<String,Integer> exLength;
	private HashMap<String,Integer> transLength;
	private ArrayList<Transcript> exonList, es, ret, l;

	// Temp variables used in reading methods
	private String chrom, name, strand, line, transcriptName;
	/**
	 * Reading state lives in fields shared by readReferenceTranscripts and getExonList, so one
	 * instance must not read two files at once.
	 */
	private int numt, nume, start, numExons, absExonEnd, exonNumberCorrectOrder, transcriptLength, lenExon;
	private String[] exonStarts, exonSizes, words;
	private int[] exonStartsI, exonSizesI;
	private FileInputStream file;
	private DataInputStream in;
	private BufferedReader br;

	public TranscriptMap() {
	}

	public TranscriptMap(File bedFile) {
		readReferenceTranscripts(bedFile);
	}

	private void readReferenceTranscripts(File bedFile) {
		exons = new HashMap<String,ArrayList<Transcript>>();
		transcripts = new HashMap<String,ArrayList<Transcript>>();
		exLength = new HashMap<String,Integer>();
		transLength = new HashMap<String,Integer>();

		this.numt = 0;
		this.nume = 0;
		this.l = new ArrayList<Transcript>();

		try {
			file = new FileInputStream (bedFile);
			in = new DataInputStream(file);
			br = new BufferedReader(new InputStreamReader(in));

			while ((line = br.readLine()) != null) {

				words = line.trim().split("\t");
				// Column 4 is parsed as an exon number. A line with fewer than 12 columns throws,
				// and the program exits with status 1.
				transcriptName = words[3];
				
				/*
				 * map of transcript names to their transcripts
				 */
				this.l = mapGet(transcripts, transcriptName, new ArrayList<Transcript>());
				// BED starts are 0-based and ends are exclusive. Adding 1 to the start gives
				// 1-based inclusive bounds, so 999..1050 becomes 1000..1050.
				Transcript transcript = new Transcript(
						words[0],
						Integer.parseInt(words[1])+1, //start
						Integer.parseInt(words[2]), //stop
						words[3], //name
						Integer.parseInt(words[4]), // exon number
						words[5] //strand
						);
				l.add( transcript );
				transcripts.put(transcriptName, l);

				/*
				 *  map of chromosomes to their exons
				 */
				es = getExonList(words);
				transcriptLength = 0;
				for (int i=0; i<es.size(); i++) {
					// Exons in this map have a null chr, because the map key holds the chromosome.
					l = mapGet(exons, es.get(i).chr, new ArrayList<Transcript>());
					// Inclusive length, e.g. 1001..1050 gives 50.
					lenExon = es.get(i).stop - es.get(i).start + 1;
					l.add(new Transcript(
							es.get(i).start,
							es.get(i).stop,
							es.get(i).name,
							es.get(i).exonNumber,
							es.get(i).strand
							));
					transcriptLength += lenExon;
					// i equals exonNumber, because getExonList already reverses minus-strand
					// exons. A repeated transcript name overwrites these lengths while its exons
					// are appended again.
					this.exLength.put(transcriptName + "_" + String.valueOf(i), lenExon);
					this.exons.put(words[0], l);
				}
				this.transLength.put(transcriptName, transcriptLength);
				this.numt += 1;
			}
			br.close();

			// Sort exon list
			for (String k : this.exons.keySet() ) {
				// Sorting after all lines are read gives BinarySearchTree the start-ordered lists
				// it requires.
				Collections.sort(this.exons.get(k));
				this.nume += this.exons.get(k).size();
			}
		} catch (Exception e) {
			// Any failure stops reading and exits, so no count runs on part of the file.
			e.printStackTrace();
			System.exit(1);
		}
	}

	/*
	 * Given a bed file entry, return the list of that entry's exons
	 */
	private ArrayList<Transcript> getExonList(String[] words) {
		// blockStarts are offsets from the record start: chromStart 1000, offset 20 and size 30
		// give exon 1021..1050. String.split drops the trailing empty field of a list such as
		// "30,40,".
		exonList = new ArrayList<Transcript>();
		chrom = words[0];
		start = Integer.parseInt(words[1])+1;
		name = words[3];
		strand = words[5];
		numExons = Integer.parseInt(words[9]);
		exonStarts = words[11].split(",");
		exonStartsI = new int[exonStarts.length];
		exonSizes = words[10].split(",");
		exonSizesI = new int[exonSizes.length];
		for(int i=0; i<exonStarts.length; i++) {
			exonStartsI[i] = start + Integer.parseInt(exonStarts[i]);
		}
		for(int i=0; i<exonSizes.length; i++) {
			exonSizesI[i] = Integer.parseInt(exonSizes[i]);
		}
		absExonEnd = 0;
		exonNumberCorrectOrder = 0;

		if(strand.equals("-")) {
			// On the minus strand exons are numbered from the last block. With 3 blocks, i=2 gets
			// 0 and i=0 gets 2.
			for (int i=numExons-1; i>-1; i--) {
				absExonEnd = exonStartsI[i] + exonSizesI[i] - 1;
				exonNumberCorrectOrder = (numExons - 1) - i;
				exonList.add(new Transcript(
						chrom,exonStartsI[i],absExonEnd,name,exonNumberCorrectOrder,strand));	
			}
		}
		else {
			for (int i=0; i<numExons; i++) {
				absExonEnd = exonStartsI[i] + exonSizesI[i] - 1;
				exonNumberCorrectOrder = i;
				exonList.add(new Transcript(
						chrom,exonStartsI[i],absExonEnd,name,exonNumberCorrectOrder,strand));	
			}
		}
		return exonList;
	}

	/*
	 * Get an object given a (key -> object)-map
	 */
	private ArrayList<Transcript> mapGet(HashMap<String,ArrayList<Transcript>> map, 
			String key, ArrayList<Transcript> defaultValue) {

		ret = map.get(key);
		if( ret == null ) {
			return defaultValue;
		}
		else {
			return ret;
		}
	}

	/*
	 * Get chromosome/exon hashmap
	 */
	public HashMap<String,ArrayList<Transcript>> getExons() {
		return this.exons;
	}

	/*
	 * Get transcript name/exon hashmap
	 */
	public HashMap<String,ArrayList<Transcript>> getTranscripts() {
		return this.transcripts;
	}

	/*
	 * Get number of transcripts
	 */
	public int getNumT() {
		return this.numt;
	}

	/*
	 * Get number of exons
	 */
	public int getNumE() {
		return this.nume;
	}
	
	/*
	 * Get exon length hashmap
	 */
	public HashMap<String,Integer> getExLength() {
		return this.exLength;
	}

	/*
	 * Get transcript length hashmap
	 */
	public HashMap<String,Integer> getTransLength() {
		return this.transLength;
	}

	/*
	 * Print exon list
	 */
	public void printExonList(ArrayList<String[]> exonList) {
		for(int i=0; i<exonList.size(); i++) {
			System.out.println(exonList.get(i)[4]);
		}
	}
}
