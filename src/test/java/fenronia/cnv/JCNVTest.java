/*
 * Tests jCNV's per-gene read counts end to end, and the BED parsing and interval tree behind them
 * on their own. The same BED12 text, TR1 on the plus and TR2 on the minus strand of chr1, feeds
 * both the counting run and TranscriptMap. Counting captures standard output in process, while
 * bad-input runs start a separate JVM so the exit status can be read.
 */
package fenronia.cnv;

import static fenronia.TestFiles.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenronia.TestFiles;

public class JCNVTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Starts are 0-based and block starts are relative to the transcript start, so TR1's exons are
	 * 1-based 101-150 and 251-300, and TR2's are 401-430 and 501-550.
	 */
	private static final String BED = "chr1\t100\t300\tTR1\t0\t+\t100\t300\t0\t2\t50,50,\t0,150,\n"
			+ "chr1\t400\t550\tTR2\t0\t-\t400\t550\t0\t2\t30,50,\t0,100,\n";

	@Test
	public void countsReadsPerGene() throws Exception {
		File bed = TestFiles.write(dir.newFile("genes.bed"), BED);
		File xref = TestFiles.write(dir.newFile("xref.tsv"), "transcript\tgene\nTR1\tG1\nTR2\tG2\nTR3\tG3\n");
		// Only a (111-160), b (256-305) and c (506-555) overlap exons. dup has the duplicate flag
		// 1024, lowmq has mapping quality 5, other lies on chr2, and intron (160-209) falls
		// between TR1's exons.
		File sam = TestFiles.sam(dir.getRoot(), "reads.sam",
				read("a", 0, "chr1", 111, ""), read("b", 0, "chr1", 256, ""), read("c", 16, "chr1", 506, ""),
				read("dup", 1024, "chr1", 111, ""), TestFiles.read("lowmq", 0, "chr1", 111, 5, "3M", "ACG", 'I'),
				read("other", 0, "chr2", 111, ""), read("intron", 0, "chr1", 160, ""));
		String out = TestFiles.stdout(() -> jCNV.main(new String[] {"-bed", bed.getPath(), "-xref", xref.getPath(),
				"-genecol", "1", sam.getPath()}));
		// G3 is listed with 0 even though TR3 has no BED line.
		assertEquals("G1\t2\nG2\t1\nG3\t0\n", out);
	}

	@Test
	public void exitsWithStatusOneOnBadInput() throws Exception {
		String bed = TestFiles.write(dir.newFile("genes.bed"), BED).getPath();
		String shortLine = TestFiles.write(dir.newFile("short.bed"), "chr1\t350\t380\tTRX\n" + BED).getPath();
		String xref = TestFiles.write(dir.newFile("xref.tsv"), "transcript\tgene\nTR1\tG1\n").getPath();
		String brokenXref = TestFiles.write(dir.newFile("broken.tsv"), "transcript\tgene\nTR1\nTR2\tG2\n").getPath();
		String sam = TestFiles.sam(dir.getRoot(), "reads.sam", read("a", 0, "chr1", 111, "")).getPath();
		// This first run passes, so each later failure comes from its changed arguments: a
		// four-column BED line, an xref row without a gene, no -xref, or an unknown option.
		assertEquals(0, TestFiles.exitStatus(jCNV.class, "-bed", bed, "-xref", xref, "-genecol", "1", sam));
		assertEquals(1, TestFiles.exitStatus(jCNV.class, "-bed", shortLine, "-xref", xref, "-genecol", "1", sam));
		assertEquals(1, TestFiles.exitStatus(jCNV.class, "-bed", bed, "-xref", brokenXref, "-genecol", "1", sam));
		assertEquals(1, TestFiles.exitStatus(jCNV.class, "-bed", bed, sam));
		assertEquals(1, TestFiles.exitStatus(jCNV.class, "-bed", bed, "-xref", xref, "-nosuch", sam));
	}

	@Test
	public void transcriptMapHasOneBasedExonsNumberedAlongTheStrand() throws Exception {
		TranscriptMap map = new TranscriptMap(TestFiles.write(dir.newFile("genes.bed"), BED));
		ArrayList<Transcript> exons = map.getExons().get("chr1");
		// On the minus strand, exons count from the right: 501-550 is exon 0 and 401-430 is exon
		// 1, whose 30 bases TR2_1 holds. TR2 totals 30 + 50 = 80.
		int[][] expected = {{101, 150, 0}, {251, 300, 1}, {401, 430, 1}, {501, 550, 0}};
		for (int i = 0; i < expected.length; i++) {
			Transcript t = exons.get(i);
			assertEquals(Arrays.toString(expected[i]), Arrays.toString(new int[] {t.start, t.stop, t.exonNumber}));
		}
		assertEquals(Integer.valueOf(30), map.getExLength().get("TR2_1"));
		assertEquals(Integer.valueOf(80), map.getTransLength().get("TR2"));
		assertEquals(101, map.getTranscripts().get("TR1").get(0).start);
		assertTrue(map.getNumE() == 4 && map.getNumT() == 2);
	}

	private static ArrayList<Transcript> exons(int... bounds) {
		ArrayList<Transcript> l = new ArrayList<Transcript>();
		for (int i = 0; i < bounds.length; i += 2) l.add(new Transcript(bounds[i], bounds[i + 1], "T" + i, 0, "+"));
		return l;
	}

	@Test
	public void treeSplitsAtGapsAndSearchFindsEachExon() {
		int[] bounds = new int[24];
		for (int i = 0; i < 12; i++) {
			// Twelve 10-base intervals 1000 apart, leaving gaps of 990.
			bounds[2 * i] = 1000 * i + 1;
			bounds[2 * i + 1] = 1000 * i + 10;
		}
		ArrayList<Transcript> l = exons(bounds);
		BinaryNode root = new BinarySearchTree().constructTree(l, 2, 300);
		assertTrue(root.isRoot && !root.isLeaf);
		for (Transcript t : l) {
			ArrayList<Transcript> leaf = root.search(t.start);
			// Both the start and the stop of each exon must lead to a leaf of at most two exons
			// that holds it.
			assertTrue(leaf.contains(t) && leaf.size() <= 2);
			assertTrue(root.search(t.stop).contains(t));
		}
	}

	@Test
	public void treeKeepsDenseListsAsOneLeaf() {
		// Neighbours closer than minDifference at every split.
		BinaryNode dense = new BinarySearchTree().constructTree(exons(1, 10, 100, 110, 200, 210, 300, 310), 2, 300);
		// 5000 lies past every interval, yet the single leaf returns its whole list.
		assertTrue(dense.isLeaf && dense.search(5000).size() == 4);
		// The neighbours at the middle are apart, but the first interval reaches past the split.
		BinaryNode longFirst = new BinarySearchTree().constructTree(exons(1, 5000, 100, 110, 2000, 2010, 3000, 3010), 2, 300);
		assertTrue(longFirst.isLeaf && longFirst.search(1).size() == 4);
	}
}
