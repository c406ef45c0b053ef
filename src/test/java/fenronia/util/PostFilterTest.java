/*
 * Tests PostFilter's output, and two of its parts, CMFloader and ClusteredPosition_test0. The
 * output keeps a call file's comment lines, rows and tail, and appends per-sample filter columns.
 * Rows come from call(), with alleles taken from the test reference. Pileups come from reads(),
 * which stacks reads over a call position with a chosen number carrying the alternate base.
 * Bad-input runs start a separate JVM so the exit status can be read.
 */
package fenronia.util;

import static fenronia.TestFiles.base;
import static fenronia.TestFiles.other;
import static fenronia.TestFiles.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenronia.TestFiles;

public class PostFilterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * 27 names; each test's header adds a trailing tab and so an empty 28th column.
	 */
	static final String COLUMNS = "c1\tc2\tc3\tc4\tc5\tc6\tc7\tc8\tc9\tc10\tc11\tc12\tc13\tc14\tc15\tc16\tc17\tc18\tc19\tc20"
			+ "\tref\talt\tc23\tc24\tc25\tc26\tflrt";

	/** A call row: chromosome in column 3, position in 4, alleles in 21 and 22, FLRT in 27. */
	static String call(String chr, int pos, String flrt) {
		char r = base(chr, pos);
		return "id\tx\t" + chr + "\t" + pos + "\t.\t.\t.\t.\t.\t.\t.\t.\t.\t.\t.\t.\t.\t.\t.\t.\t" + r + "\t" + other(r)
				+ "\t.\t.\t.\t.\t" + flrt;
	}

	/** count reads from a 1-based start on, every step bases apart, the first alts with the alternate base. */
	private static List<String> reads(String name, String chr, int pos, int count, int step, int alts) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Read i starts 40 - i*step bases before pos, so pos is offset 40 - i*step of its 50
			// bases and stays covered while i*step is at most 40. Flags alternate between forward
			// (0) and reverse (16).
			int start = pos - 40 + i * step;
			l.add(i < alts ? read(name + i, i % 2 * 16, chr, start, "", pos) : read(name + i, i % 2 * 16, chr, start, ""));
		}
		return l;
	}

	private File bam(String name, List<String> chr1, List<String> chr2) throws Exception {
		List<String> all = new ArrayList<String>(chr1);
		all.addAll(chr2);
		return TestFiles.bam(dir.getRoot(), name, all.toArray(new String[0]));
	}

	@Test
	public void addsFilterColumnsToEachCall() throws Exception {
		// The chr2 call comes before the chr1 call, after three comment lines and the header.
		File calls = TestFiles.write(dir.newFile("calls.txt"), "## calls\n## v1\n## v2\n" + COLUMNS + "\t\n"
				+ call("chr2", 101, "-5.5") + "\n" + call("chr1", 201, "-12") + "\n--- end\ntail\n");
		// tumor1 has 5 alternate reads at chr1:201 and 3 at chr2:101; the normal has none.
		File t1 = bam("t1", reads("a", "chr1", 201, 12, 3, 5), reads("b", "chr2", 101, 8, 2, 3));
		File t2 = bam("t2", reads("c", "chr1", 201, 6, 2, 2), reads("d", "chr2", 101, 9, 3, 6));
		File normal = bam("n", reads("e", "chr1", 201, 5, 1, 0), reads("f", "chr2", 101, 5, 1, 0));
		String fasta = TestFiles.fasta(dir.getRoot()).getPath();
		String[] out = TestFiles.stdout(() -> PostFilter.main(new String[] {"-fasta", fasta, calls.getPath(),
				t1.getPath(), t2.getPath(), normal.getPath()})).split("\n");

		assertEquals(Arrays.asList("## calls", "## v1", "## v2"), Arrays.asList(out).subList(0, 3));
		List<String> header = Arrays.asList(out[3].split("\t"));
		// The empty trailing header column is dropped before tumor1's columns.
		assertEquals(COLUMNS + "\ttumor1_numReads_mQ0", String.join("\t", header.subList(0, 28)));
		// 27 input columns, 52 for each of the two tumors and 10 more; the formatter writes the
		// same 52 + 10 for one tumor.
		assertEquals(27 + 2 * 52 + 10, header.size());
		int n = header.indexOf("tumor1_poor_mapping_2_N");
		// The output puts chr1:201 before chr2:101, the reverse of the file's order.
		String[] expected = {call("chr1", 201, "-12"), call("chr2", 101, "-5.5")};
		String[] altReads = {"5", "3"};
		for (int i = 0; i < 2; i++) {
			// The -1 limit keeps trailing empty fields, so the field count is exact. A null field
			// would mark a column the formatter was never given.
			String[] row = out[4 + i].split("\t", -1);
			assertEquals(expected[i], String.join("\t", Arrays.copyOf(row, 27)));
			assertEquals(header.size(), row.length);
			assertEquals(altReads[i], row[n]);
			assertFalse(out[4 + i].contains("null"));
		}
		assertEquals(Arrays.asList("--- end", "tail"), Arrays.asList(out).subList(6, out.length));
	}

	@Test
	public void keepsACallWhereATumorHasNoReads() throws Exception {
		File calls = TestFiles.write(dir.newFile("calls.txt"), "## calls\n## v1\n## v2\n" + COLUMNS + "\t\n"
				+ call("chr2", 101, "-5.5") + "\n---\n");
		// tumor1 has no chr2 reads, so its count at chr2:101 is expected to be 0. No -fasta is
		// passed here.
		File t1 = bam("t1", reads("a", "chr1", 201, 5, 3, 2), new ArrayList<String>());
		File t2 = bam("t2", new ArrayList<String>(), reads("d", "chr2", 101, 6, 3, 3));
		File normal = bam("n", new ArrayList<String>(), reads("f", "chr2", 101, 5, 1, 0));
		String[] out = TestFiles.stdout(() -> PostFilter.main(new String[] {calls.getPath(), t1.getPath(), t2.getPath(),
				normal.getPath()})).split("\n");
		List<String> header = Arrays.asList(out[3].split("\t"));
		String[] row = out[4].split("\t", -1);
		assertEquals("0", row[header.indexOf("tumor1_poor_mapping_2_N")]);
		assertEquals("3", row[header.indexOf("tumor2_poor_mapping_2_N")]);
		assertEquals("---", out[5]);
	}

	@Test
	public void exitsWithStatusOneOnBadInput() throws Exception {
		String calls = TestFiles.write(dir.newFile("calls.txt"), "## calls\n## v1\n## v2\n" + COLUMNS + "\t\n"
				+ call("chr1", 201, "-12") + "\n---\n").getPath();
		// Both stop before any BAM is opened.
		assertEquals(1, TestFiles.exitStatus(PostFilter.class, "-fasta", "missing.fa", calls, "t.bam", "n.bam", "m.bam"));
		// -qual at the end has no value.
		assertEquals(1, TestFiles.exitStatus(PostFilter.class, calls, "t.bam", "n.bam", "m.bam", "-qual"));
	}

	@Test
	public void loaderPadsRowsKeepsTheFirstPerLocusAndReturnsTheTail() throws Exception {
		CMFloader loader = new CMFloader();
		// The header names 30 columns, so each 27-field row gains three empty fields. chr1:201
		// appears twice, with FLRT -12 and then -3.
		HashMap<String, LocationAndGenotype> loci = loader.loadData(TestFiles.write(dir.newFile("calls.txt"),
				"## calls\n" + COLUMNS + "\tx28\tx29\tx30\n" + call("chr1", 201, "-12") + "\n" + call("chr1", 201, "-3")
				+ "\n" + call("chr2", 101, "-5.5") + "\n---x\ntail\n"), 2);
		// getLines keeps all three rows, the repeated locus included, while the keyed maps keep
		// that locus's first row.
		assertEquals(2, loader.getHeader().size());
		assertEquals(3, loader.getLines().size());
		assertEquals(call("chr1", 201, "-12") + "\t\t\t", loader.getLineMap().get("chr1|201"));
		assertEquals(-12, loci.get("chr1|201").getFLRT(), 0);
		assertEquals(other(base("chr2", 101)), loci.get("chr2|101").getAlt());
		assertEquals(Arrays.asList("---x", "tail"), loader.getTail());
	}

	/**
	 * Each call rewrites the BAM c in the same folder and takes the pileup at chr1:300, with an
	 * alternate base other than the reference.
	 */
	private ClusteredPosition_test0 clustered(List<String> reads) throws Exception {
		File bam = TestFiles.bam(dir.getRoot(), "c", reads.toArray(new String[0]));
		LocationAndGenotype lg = new LocationAndGenotype("chr1", 300, "" + base("chr1", 300), "" + other(base("chr1", 300)), -12);
		return new ClusteredPosition_test0(TestFiles.locus(bam, "chr1", 300), lg.getAlt(), 30, lg, new StaticReadFilters(5));
	}

	@Test
	public void clusteredPositionFlags() throws Exception {
		List<String> stacked = new ArrayList<String>();
		for (int i = 0; i < 6; i++) stacked.add(read("alt" + i, 0, "chr1", 280, "", 300));
		// Counted among the 41 reads, but it fails apply4, so its offset is not.
		stacked.add(read("xt", 0, "chr1", 260, "XT:A:M", 300));
		// Reference reads start at 255 to 288 and cover 300 at offsets 45 down to 12; the six
		// alternate reads all have it at offset 20.
		for (int i = 0; i < 34; i++) stacked.add(read("ref" + i, 0, "chr1", 255 + i, ""));
		ClusteredPosition_test0 t = clustered(stacked);
		assertFalse(t.get() || t.get_a1() || t.get_a2() || t.get_b1() || t.get_b2() || t.get_c1() || t.get_c2() || t.get_d());
		assertEquals(1, t.get_n_L() + t.get_n_R() - t.get_n_min());

		// A deletion two bases away takes one read out of the 41 counted.
		stacked.set(stacked.size() - 1, TestFiles.read("del", 0, "chr1", 278, 60, "24M2D26M",
				TestFiles.REF.get("chr1").substring(277, 301) + TestFiles.REF.get("chr1").substring(303, 329), 'I', "NM:i:2"));
		// The deletion read just set replaces ref33. Its 24 matched bases from 278 end at 301,
		// deleting 302 and 303, and its sequence skips those two reference bases.
		t = clustered(stacked);
		assertTrue(t.get() && t.get_a2() && !t.get_a1());

		// Starts 271-276 spread the alternate base over offsets 29 down to 24. The test expects
		// this to set get_a1, with all six counted in get_n_min.
		for (int i = 0; i < 6; i++) stacked.set(i, read("alt" + i, 0, "chr1", 271 + i, "", 300));
		t = clustered(stacked);
		assertTrue(t.get() && t.get_a1());
		assertEquals(6, t.get_n_min());
	}
}
