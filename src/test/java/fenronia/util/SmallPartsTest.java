/*
 * Each test builds one class directly and checks fixed numbers without files; only the formatter
 * test captures standard output.
 */
package fenronia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import fenronia.TestFiles;

/** Fisher, ReadBuffer, CoincidenceFilterData, DuplicateFilter_test and PostFilterOutputFormatter. */
public class SmallPartsTest {

	@Test
	public void fisherMatchesTheValuesItsMainPrints() {
		// The last check needs a table sum of 60+30+20+40 = 150, above this 100 but within the 200
		// of the Fisher it is compared with.
		Fisher f = new Fisher(100);
		assertEquals(0.85, 1 - f.getTwoTailedP(11, 2, 20, 0), 0.01);
		assertEquals(0.48, 1 - f.getTwoTailedP(16, 2, 10, 0), 0.01);
		assertEquals(0.86, 1 - f.getTwoTailedP(8, 2, 16, 0), 0.01);
		// Past the cache, lgamma takes over from the cached log factorials.
		assertEquals(new Fisher(200).getTwoTailedP(60, 30, 20, 40), f.getTwoTailedP(60, 30, 20, 40), 1e-9);
	}

	@Test
	public void readBufferKeepsOnlyItsNewestEntries() {
		ReadBuffer<String, Boolean> rb = new ReadBuffer<String, Boolean>(100);
		// Each put adds a new key, so the first hundred, test0 to test99, are dropped and the
		// newest hundred are kept.
		for (int i = 0; i < 200; i++) rb.put("test" + i, true);
		assertEquals(100, rb.size());
		assertFalse(rb.containsKey("test99"));
		assertTrue(rb.containsKey("test100") && rb.containsKey("test199"));
	}

	@Test
	public void coincidenceFilterRules() {
		CoincidenceFilterData c = new CoincidenceFilterData();
		List<Integer> q = Arrays.asList(40, 35);
		// data0001[0][35] is 9: more wild-type reads than that pass.
		assertTrue(c.applyFilter2(q, 1, 10, -20, false));
		assertFalse(c.applyFilter2(q, 1, 9, -20, false));
		// FLRT from -10 on reads data0005, where [0][35] is 47.
		assertFalse(c.applyFilter2(q, 1, 10, -5, false));
		assertTrue(c.applyFilter2(q, 1, 48, -5, false));
		assertFalse(c.applyFilter2(q, 1, 48, -5, true));
		// With 2 in the second argument, the filter fails at FLRT -5 even with 30000 wild-type
		// reads, but passes at -20 with the flag set.
		assertFalse(c.applyFilter2(q, 2, 30000, -5, false));
		assertTrue(c.applyFilter2(q, 2, 30000, -20, true));
		assertTrue(c.applyFilter2(q, 0, 0, -5, true));
		assertFalse(c.applyFilter2(q, 5, 30000, -20, false));
		// No normal quality, or one above 60, reads the tables' last column: data0001[0][60] is 3004.
		assertTrue(c.applyFilter2(Collections.<Integer>emptyList(), 1, 3005, -20, false));
		// 3004 reads do not exceed 3004, so this fails, whereas the empty list passed with 3005.
		assertFalse(c.applyFilter2(Arrays.asList(70), 1, 3004, -20, false));
	}

	private static List<Double> d(double... v) {
		Double[] a = new Double[v.length];
		for (int i = 0; i < v.length; i++) a[i] = v[i];
		return Arrays.asList(a);
	}

	@Test
	public void duplicateFilterMedianMadAndTests() {
		List<Double> left = d(2, 5, 9, 4);
		DuplicateFilter_test alt = new DuplicateFilter_test(left, d(20, 20, 20), 3.0, false);
		// Sorted 2,4,5,9 has median 4.5, and its deviations 0.5, 0.5, 2.5, 4.5 give a MAD of 1.5;
		// three equal 20s give a median of 20 and a MAD of 0.
		assertEquals(d(4.5, 20, 1.5, 0, 3, 3), alt.get_test_intermediate_values());
		// Taking the median leaves the caller's list in its original order.
		assertEquals(d(2, 5, 9, 4), left);
		assertFalse(alt.getResultTest());
		assertTrue(alt.getResultTestR());
		DuplicateFilter_test empty = new DuplicateFilter_test(d(), d(), 3.0, false);
		// Empty lists give -1 for both medians and both MADs, and the test passes.
		assertEquals(d(-1, -1, -1, -1, 0, 0), empty.get_test_intermediate_values());
		assertTrue(empty.getResultTest());

		List<Double> ten = d(1, 2, 3, 4, 5, 5, 6, 7, 8, 9);
		DuplicateFilter_test wt = new DuplicateFilter_test(ten, d(20, 20, 21, 22, 25, 30, 30, 30, 30, 30), 3.0, true);
		assertFalse(wt.getResultTest());
		assertTrue(wt.getResultTestR());
		// With nine values both tests pass, and get_basePos_len reports 9.
		DuplicateFilter_test fewWt = new DuplicateFilter_test(ten.subList(0, 9), ten.subList(0, 9), 3.0, true);
		assertTrue(fewWt.getResultTest() && fewWt.getResultTestR());
		assertEquals(Integer.valueOf(9), fewWt.get_basePos_len());
	}

	@Test
	public void formatterNamesSamplesAndLeavesUnsetColumnsNull() {
		String[] out = TestFiles.stdout(() -> {
			// One tumor gives 1 + 52 + 10 columns and none for wt1; the first printLine writes the
			// header before its row.
			PostFilterOutputFormatter f = new PostFilterOutputFormatter(1, '\t', 2, "pre");
			f.set("poor_mapping_2", 0, true);
			f.set("poor_mapping_2", 1, false);
			f.set("poor_mapping_2_M_low", 3);
			f.printLine();
			f.printLine();
		}).split("\n");
		List<String> header = Arrays.asList(out[0].split("\t"));
		assertEquals(Arrays.asList("pre", "tumor1_numReads_mQ0"), header.subList(0, 2));
		assertEquals(1 + 52 + 10, header.size());
		assertFalse(out[0].contains("wt1"));
		List<String> row = Arrays.asList(out[1].split("\t"));
		assertEquals("true", row.get(header.indexOf("tumor1_poor_mapping_2")));
		assertEquals("3", row.get(header.indexOf("poor_mapping_2_M_low")));
		assertEquals(header.size() - 3, Collections.frequency(row, "null"));
		// The second row is null in all but one column, so values set for one row do not carry
		// into the next.
		assertEquals(header.size() - 1, Collections.frequency(Arrays.asList(out[2].split("\t")), "null"));
	}
}
