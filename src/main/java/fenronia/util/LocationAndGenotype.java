package fenronia.util;

import net.sf.picard.util.Interval;

/**
 * One called locus of a clinmut call file: chromosome, 1-based position, reference and alternate
 * allele, and the call's FLRT score.
 */
public class LocationAndGenotype {

	private final String chr;
	private final int pos;
	private final String alt;
	private final double flrt;

	/**
	 * The reference allele is not kept: nothing reads it.
	 */
	public LocationAndGenotype(String chr, int pos, String ref, String alt, double flrt) {
		this.chr = chr;
		this.pos = pos;
		this.alt = alt;
		this.flrt = flrt;
	}

	public String getChr() {
		return chr;
	}

	public int getPos() {
		return pos;
	}

	/**
	 * The alternate allele's base, as RecordAndOffset.getReadBase() gives it.
	 */
	public byte getAlt() {
		return (byte) alt.charAt(0);
	}

	public double getFLRT() {
		return flrt;
	}

	/**
	 * The single position as a picard interval, 1-based like the position itself.
	 */
	public Interval getInterval() {
		return new Interval(chr, pos, pos);
	}

}
