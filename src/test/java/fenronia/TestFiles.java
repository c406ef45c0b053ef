package fenronia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sf.picard.util.Interval;
import net.sf.picard.util.IntervalList;
import net.sf.picard.util.SamLocusIterator;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;

/**
 * Small inputs for the tests: a fixed reference (chr1, 600 bases; chr2, 300 bases), SAM lines,
 * and FASTA, SAM and indexed BAM files made from them.
 */
public final class TestFiles {

	public static final Map<String, String> REF = new LinkedHashMap<String, String>();
	static {
		Random random = new Random(11);
		for (String[] s : new String[][] {{"chr1", "600"}, {"chr2", "300"}}) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < Integer.parseInt(s[1]); i++) b.append("ACGT".charAt(random.nextInt(4)));
			REF.put(s[0], b.toString());
		}
	}

	/** The reference base at a 1-based position. */
	public static char base(String chr, int pos) {
		return REF.get(chr).charAt(pos - 1);
	}

	/** Another base than b. */
	public static char other(char b) {
		return "ACGT".charAt(("ACGT".indexOf(b) + 1) % 4);
	}

	public static String header() {
		StringBuilder h = new StringBuilder("@HD\tVN:1.0\tSO:coordinate\n");
		for (Map.Entry<String, String> e : REF.entrySet()) {
			h.append("@SQ\tSN:").append(e.getKey()).append("\tLN:").append(e.getValue().length()).append("\n");
		}
		return h.toString();
	}

	/** A SAM line whose bases all have quality q. */
	public static String read(String name, int flag, String chr, int pos, int mq, String cigar, String seq, char q, String... tags) {
		StringBuilder l = new StringBuilder(name + "\t" + flag + "\t" + chr + "\t" + pos + "\t" + mq + "\t" + cigar
				+ "\t*\t0\t0\t" + seq + "\t" + new String(new char[seq.length()]).replace('\0', q));
		for (String t : tags) l.append("\t").append(t);
		return l.toString();
	}

	/**
	 * A 50-base read of mapping quality 60 and base quality 40 from a 1-based position, matching
	 * the reference but at the given positions, where it carries other(reference base).
	 */
	public static String read(String name, int flag, String chr, int pos, String tags, int... alts) {
		char[] s = REF.get(chr).substring(pos - 1, pos + 49).toCharArray();
		for (int a : alts) s[a - pos] = other(s[a - pos]);
		String all = "NM:i:" + alts.length + (tags.isEmpty() ? "" : "\t" + tags);
		return read(name, flag, chr, pos, 60, "50M", new String(s), 'I', all.split("\t"));
	}

	public static File fasta(File dir) throws IOException {
		File fa = new File(dir, "ref.fa");
		StringBuilder f = new StringBuilder();
		StringBuilder fai = new StringBuilder();
		for (Map.Entry<String, String> e : REF.entrySet()) {
			f.append(">").append(e.getKey()).append("\n");
			fai.append(e.getKey() + "\t" + e.getValue().length() + "\t" + f.length() + "\t60\t61\n");
			for (int i = 0; i < e.getValue().length(); i += 60) {
				f.append(e.getValue(), i, Math.min(i + 60, e.getValue().length())).append("\n");
			}
		}
		write(fa, f.toString());
		write(new File(dir, "ref.fa.fai"), fai.toString());
		return fa;
	}

	public static File write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	public static File sam(File dir, String name, String... reads) throws IOException {
		return write(new File(dir, name), header() + String.join("\n", reads) + "\n");
	}

	/** A coordinate-sorted BAM, with its index beside it as name.bai and name.bam.bai. */
	public static File bam(File dir, String name, String... reads) throws IOException {
		SAMFileReader in = reader(reads);
		File bam = new File(dir, name + ".bam");
		SAMFileWriter out = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(in.getFileHeader(), false, bam);
		for (SAMRecord r : in) out.addAlignment(r);
		out.close();
		in.close();
		Files.copy(new File(dir, name + ".bai").toPath(), new File(dir, name + ".bam.bai").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return bam;
	}

	public static List<SAMRecord> records(String... reads) {
		List<SAMRecord> l = new ArrayList<SAMRecord>();
		for (SAMRecord r : reader(reads)) l.add(r);
		return l;
	}

	/** The pileup at one 1-based position of a BAM, as the programs' locus iterators give it. */
	public static SamLocusIterator.LocusInfo locus(File bam, String chr, int pos) {
		SAMFileReader sam = new SAMFileReader(bam, new File(bam.getPath() + ".bai"), true);
		sam.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		IntervalList intervals = new IntervalList(sam.getFileHeader());
		intervals.add(new Interval(chr, pos, pos));
		SamLocusIterator.LocusInfo l = new SamLocusIterator(sam, intervals, true).iterator().next();
		sam.close();
		return l;
	}

	private static SAMFileReader reader(String... reads) {
		String text = header() + String.join("\n", reads) + "\n";
		SAMFileReader in = new SAMFileReader(new ByteArrayInputStream(text.getBytes()));
		in.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		in.getFileHeader().setSortOrder(SAMFileHeader.SortOrder.coordinate);
		return in;
	}

	/** What r prints on standard output. */
	public static String stdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	/** The exit status of a program's main, run in its own JVM on the tests' class path. */
	public static int exitStatus(Class<?> program, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), program.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}
}
