/*
 * Holds one interval: chromosome, inclusive start and stop, name, exon number and strand. Sorting
 * orders transcripts by start alone, which gives the sorted per-chromosome lists that the tree
 * builder splits.
 */
package fenronia.cnv;

public class Transcript implements Comparable<Transcript> {

  public String chr;
  /**
   * TranscriptMap makes this 1-based by adding one to the BED start.
   */
  public int start;
  public int stop;
  public String name;
  public int exonNumber;  // lowest is 0 on either strand
  public String strand;

  public Transcript(String chr, int start, int stop, String name, int exonNumber, String strand) {
    this.chr = chr;
    this.start = start;
    this.stop = stop;
    this.name = name;
    this.exonNumber = exonNumber;
    this.strand = strand;
  }
  
  /**
   * Leaves chr null; used where the map key already gives the chromosome.
   */
  public Transcript(int start, int stop, String name, int exonNumber, String strand) {
    this.start = start;
    this.stop = stop;
    this.name = name;
    this.exonNumber = exonNumber;
    this.strand = strand;
  }
  
  @Override
  public int compareTo(Transcript t) {
      if(this.start < t.start) {
          return -1;
      }
      else if(this.start > t.start) {
          return 1;
      }
      else {
          return 0;
      }
  }
  
  
}
