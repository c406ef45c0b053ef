/*
 * Tests StaticReadFilters: the summed-quality mismatch filter, soft clipping, the XT tag, apply3,
 * indels near a call, and main's count of reads failing each filter at a call. at() checks a
 * single read at offset 0, parsed from SAM text without a BAM. main and the mismatch filter read
 * the test FASTA.
 */
package fenronia.util;

import static fenronia.TestFiles.base;
import static fenronia.TestFiles.other;
import static fenronia.TestFiles.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.sf.picard.util.SamLocusIterator.RecordAndOffset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenronia.TestFiles;

public class StaticReadFiltersTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static final String CHR1 = TestFiles.REF.get("chr1");

	/** A read from 1-based position 181 with k mismatches of quality q, and the given NM. */
	private static String mismatches(String name, int k, char q, int nm) {
		// Offsets 1, 3, 5, ... of the reference copy from 181 get another base, giving k
		// mismatches. nm is set apart from k, so the NM tag and the true mismatch count can
		// differ.
		char[] s = CHR1.substring(180, 230).toCharArray();
		for (int j = 0; j < k; j++) s[2 * j + 1] = other(s[2 * j + 1]);
		return TestFiles.read(name, 0, "chr1", 181, 60, "50M", new String(s), q, "NM:i:" + nm);
	}

	private static RecordAndOffset at(String read) {
		return new RecordAndOffset(TestFiles.records(read).get(0), 0);
	}

	@Test
	public void countsReadsFailingEachFilter() throws Exception {
		// All six reads cover 201. mm4 has four quality-40 mismatches, mm3 has three of quality 30
		// ('?'), and sc has a 20-base soft clip.
		File bam = TestFiles.bam(dir.getRoot(), "s", mismatches("mm4", 4, 'I', 4), mismatches("mm3", 3, '?', 3),
				read("xt", 0, "chr1", 185, "XT:A:M"), read("xu", 0, "chr1", 186, "XT:A:U"),
				TestFiles.read("sc", 0, "chr1", 181, 60, "20S30M", "A".repeat(20) + CHR1.substring(180, 210), 'I', "NM:i:0"),
				read("ok", 0, "chr1", 190, ""));
		File calls = TestFiles.write(dir.newFile("calls.txt"), "#1\n#2\n#3\n#4\n" + PostFilterTest.COLUMNS + "\t\n"
				+ PostFilterTest.call("chr1", 201, "-12") + "\n---\n");
		String fasta = TestFiles.fasta(dir.getRoot()).getPath();
		String out = TestFiles.stdout(() -> StaticReadFilters.main(new String[] {bam.getPath(), calls.getPath(), fasta}));
		// Six reads: the counts fit xt failing XT, sc failing the clipping check, and mm4, whose
		// mismatch qualities sum to 160, failing the mismatch check.
		assertTrue(out.endsWith("\n6\nXT  1\nS   1\nMM  1\nALL 0\n"));
	}

	@Test
	public void mismatchFilterSumsQualitiesAgainstEachLimit() throws Exception {
		StaticReadFilters f = new StaticReadFilters(5, TestFiles.fasta(dir.getRoot()));
		// Four mismatches of quality 40 sum to 160 and fail; three of quality 30 sum to 90 and
		// pass.
		assertFalse(f.mismatchFilter(at(mismatches("q40x4", 4, 'I', 4))));
		RecordAndOffset q30x3 = at(mismatches("q30x3", 3, '?', 3));
		assertTrue(f.mismatchFilter(q30x3));
		// The cached sum of 90 is judged again against the stricter limit of 50.
		assertFalse(f.mismatchFilterAlt(q30x3));
		// Below the NM limit the read is not compared with the reference.
		assertTrue(f.mismatchFilter(at(mismatches("lowNM", 4, 'I', 2))));
		// Without an NM tag the read is compared with the reference.
		assertFalse(f.mismatchFilter(at(mismatches("noNM", 4, 'I', 4).replace("\tNM:i:4", ""))));
		// getGS() indexes from 0, so 180 is position 181.
		assertEquals(base("chr1", 181), f.getGS().charAt(180));
	}

	@Test
	public void softClippingAndXTRules() {
		StaticReadFilters f = new StaticReadFilters(5);
		String seq = CHR1.substring(0, 100);
		// Fifteen bases clipped at each end pass, twenty and fifteen fail, and a 40S between two
		// match blocks passes.
		assertTrue(f.softClippingFilter(at(TestFiles.read("a", 0, "chr1", 16, 60, "15S70M15S", seq, 'I'))));
		assertFalse(f.softClippingFilter(at(TestFiles.read("b", 0, "chr1", 21, 60, "20S65M15S", seq, 'I'))));
		assertTrue(f.softClippingFilter(at(TestFiles.read("c", 0, "chr1", 1, 60, "10M40S50M", seq, 'I'))));
		assertFalse(f.tagXTFilter(at(read("m", 0, "chr1", 1, "XT:A:M"))));
		assertTrue(f.tagXTFilter(at(read("u", 0, "chr1", 1, "XT:A:U"))));
		assertTrue(f.tagXTFilter(at(read("none", 0, "chr1", 1, ""))));
		// Only XT:A:M fails; no tag, XT:A:U or an integer XT passes.
		assertTrue(f.tagXTFilter(at(read("int", 0, "chr1", 1, "XT:i:1"))));
		// apply3 also needs the mapping quality, and keeps its first verdict per read name.
		assertFalse(f.apply3(at(read("m", 0, "chr1", 1, "XT:A:M"))));
		assertFalse(f.apply3(at(read("m", 0, "chr1", 1, ""))));
	}

	@Test
	public void proximalIndelRules() {
		StaticReadFilters f = new StaticReadFilters(5);
		String seq = CHR1.substring(0, 50);
		// The deletion covers 110 and 111.
		RecordAndOffset del = at(TestFiles.read("d", 0, "chr1", 100, 60, "10M2D40M", seq, 'I'));
		// The insertion stands before 110.
		RecordAndOffset ins = at(TestFiles.read("i", 0, "chr1", 100, 60, "10M2I38M", seq, 'I'));
		// d matches 100-109, deletes 110-111 and resumes at 112. 105, 110 and 116 lie within five
		// bases of the deletion and are rejected, while 104 and 117, six away, are kept.
		int[] rejected = {110, 105, 116};
		int[] kept = {104, 117};
		for (int p : rejected) assertFalse(f.noProximalIndelInRead(del, new LocationAndGenotype("chr1", p, "A", "C", 0)));
		for (int p : kept) assertTrue(f.noProximalIndelInRead(del, new LocationAndGenotype("chr1", p, "A", "C", 0)));
		// The insertion lies between 109 and 110. 104 and 115, five bases past these flanks, are
		// rejected, while 103 and 116, six past, are kept.
		assertFalse(f.noProximalIndelInRead(ins, new LocationAndGenotype("chr1", 104, "A", "C", 0)));
		assertFalse(f.noProximalIndelInRead(ins, new LocationAndGenotype("chr1", 115, "A", "C", 0)));
		assertTrue(f.noProximalIndelInRead(ins, new LocationAndGenotype("chr1", 103, "A", "C", 0)));
		assertTrue(f.noProximalIndelInRead(ins, new LocationAndGenotype("chr1", 116, "A", "C", 0)));
	}
}
