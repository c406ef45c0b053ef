/*
 * Tests ReadCoverage on 50-base reads that match the reference except where chosen. It checks
 * per-position base counts over BED intervals, the -skip option, clinmut input lines with filtered
 * read groups, and the exit status on bad input.
 */
package fenronia.util;

import static fenronia.TestFiles.base;
import static fenronia.TestFiles.other;
import static fenronia.TestFiles.read;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenronia.TestFiles;

public class ReadCoverageTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A tab, then the A, C, G and T counts among the given bases. */
	private static String n(String bases) {
		StringBuilder s = new StringBuilder();
		for (char b : "ACGT".toCharArray()) s.append("\t").append(bases.chars().filter(c -> c == b).count());
		return s.toString();
	}

	private String run(String... args) {
		return TestFiles.stdout(() -> ReadCoverage.main(args));
	}

	@Test
	public void countsBasesPerPositionAndSkipsHomogeneousOnes() throws Exception {
		// f1-f4 are forward and r1, r2 reverse; all six cover 201-203, and only f1 and r1 carry
		// the alternate base at 202.
		File bam = TestFiles.bam(dir.getRoot(), "s", read("f1", 0, "chr1", 181, "", 202), read("f2", 0, "chr1", 182, ""),
				read("f3", 0, "chr1", 183, ""), read("f4", 0, "chr1", 184, ""), read("r1", 16, "chr1", 185, "", 202),
				read("r2", 16, "chr1", 186, ""));
		// The 0-based BED start 200 gives positions 201 to 203.
		String bed = TestFiles.write(dir.newFile("iv.bed"), "chr1\t200\t203\n").getPath();
		String r = "" + base("chr1", 202);
		// Chromosome, position and depth 6, then the A, C, G, T counts for the four forward reads
		// and for the two reverse reads.
		String het = "chr1\t202\t6" + n(r + r + r + other(r.charAt(0))) + n(r + other(r.charAt(0))) + "\n";
		String b1 = "" + base("chr1", 201);
		String b3 = "" + base("chr1", 203);
		assertEquals("chr1\t201\t6" + n(b1.repeat(4)) + n(b1.repeat(2)) + "\n" + het
				+ "chr1\t203\t6" + n(b3.repeat(4)) + n(b3.repeat(2)) + "\n",
				run("-interval", bed, "-total", "-strand", bam.getPath()));
		// -skip keeps only 202, where the bases differ.
		assertEquals(het, run("-interval", bed, "-total", "-strand", "-skip", bam.getPath()));
	}

	@Test
	public void exitsWithStatusOneOnBadInput() throws Exception {
		String bam = TestFiles.bam(dir.getRoot(), "s", read("f1", 0, "chr1", 181, "")).getPath();
		String bed = TestFiles.write(dir.newFile("iv.bed"), "chr1\t200\t203\n").getPath();
		String broken = TestFiles.write(dir.newFile("broken.bed"), "chr1\t200\t203\nchr1\tx\t210\n").getPath();
		// The later runs differ by a non-numeric BED start, a missing FASTA, -qual 300,
		// -clinmutoutput4 or an unknown option.
		assertEquals(0, TestFiles.exitStatus(ReadCoverage.class, "-interval", bed, bam));
		assertEquals(1, TestFiles.exitStatus(ReadCoverage.class, "-interval", broken, bam));
		assertEquals(1, TestFiles.exitStatus(ReadCoverage.class, "-interval", bed, "-fasta", "missing.fa", bam));
		assertEquals(1, TestFiles.exitStatus(ReadCoverage.class, "-qual", "300", bam));
		assertEquals(1, TestFiles.exitStatus(ReadCoverage.class, "-clinmutoutput4", bam));
		assertEquals(1, TestFiles.exitStatus(ReadCoverage.class, "-nosuch", bam));
	}

	@Test
	public void writesClinmutInputWithFilteredGroups() throws Exception {
		File fasta = TestFiles.fasta(dir.getRoot());
		char r = base("chr1", 201);
		char a = other(r);
		// t3 is the only reverse tumor read and carries XT:A:M. t4's quality '5' is Phred 20 in
		// SAM's offset-33 encoding, against 40 for 'I'.
		File tumor = TestFiles.bam(dir.getRoot(), "tumor", read("t1", 0, "chr1", 181, "", 201), read("t2", 0, "chr1", 182, ""),
				read("t3", 16, "chr1", 183, "XT:A:M"),
				TestFiles.read("t4", 0, "chr1", 184, 60, "50M", TestFiles.REF.get("chr1").substring(183, 233), '5', "NM:i:0"));
		File normal = TestFiles.bam(dir.getRoot(), "normal", read("n1", 0, "chr1", 185, ""), read("n2", 16, "chr1", 186, ""));
		String bed = TestFiles.write(dir.newFile("iv.bed"), "chr1\t200\t201\n").getPath();
		// The first two groups count only t1's alternate base and t2's reference base from the
		// tumor, leaving out t3 and t4. The last group counts all four, with t3 among the reverse
		// reads.
		String q30 = "\t2" + n("" + r + a) + "\t2" + n("" + r + r);
		String mut = "\t2" + n("" + r + a) + n("") + "\t2" + n("" + r) + n("" + r);
		String wt = "\t4" + n("" + r + r + a) + n("" + r) + "\t2" + n("" + r) + n("" + r);
		assertEquals("chr1\t201" + q30 + mut + wt + "\t" + r + r + ";40,40\n",
				run("-interval", bed, "-clinmutoutput6", "-fasta", fasta.getPath(), tumor.getPath(), normal.getPath()));
	}
}
