package fenronia.util;

import net.sf.picard.reference.IndexedFastaSequenceFile;

/**
 * One whole reference sequence loaded from an indexed FASTA file.
 */
public class GenomicSequence {

	private final byte[] bases;

	public GenomicSequence(IndexedFastaSequenceFile fasta, String name) {
		this.bases = fasta.getSequence(name).getBases();
	}

	/**
	 * The reference base at a 0-based offset, in the case the FASTA file holds it.
	 */
	public char charAt(int i) {
		return (char) bases[i];
	}
}
