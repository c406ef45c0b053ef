/*
 * Reads a tab-separated file whole into memory and splits it into three parts: a fixed number of
 * header lines, a body, and a tail that starts at the first line beginning with "---". It keys
 * each body row by its third and fourth columns joined with "|". loadData must run before the
 * getters, which return null until then. It fills the header, body, tail and line-map fields, and
 * returns LocationAndGenotype objects built from columns 2, 3, 20, 21 and 26.
 */
package fenronia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class CMFloader{

private ArrayList<String> header;
private ArrayList<String> tail;
private ArrayList<String> lines;
private HashMap<String, String> lineMap;

public ArrayList<String> getHeader(){ return header; }
public ArrayList<String> getLines(){ return lines; }
public HashMap<String, String> getLineMap(){ return lineMap; }
public ArrayList<String> getTail(){ return tail; }

public CMFloader() {}
public HashMap<String, LocationAndGenotype> loadData(File cmf, final int nHeaderLines) {

  String sep = "\t";
  HashMap<String, LocationAndGenotype> l = new HashMap<>();
  try {

    ArrayList<String> as = new ArrayList<String>();
    BufferedReader b = new BufferedReader(new InputStreamReader(new FileInputStream(cmf)));
    String line;
    do {
    line = b.readLine();
    if (line != null) as.add(line);
    } while (line != null);
    b.close();
    String[] st;

    // If no line starts with "---", end stays -1 and the subList calls below throw, so the catch
    // block ends the process.
    int end = -1;
    for (int i=0; i<as.size(); i++) {
      if (as.get(i).startsWith("---")) {
       end = i;
       break;
      }
    }

    header = new ArrayList<>(as.subList(0, nHeaderLines));
    // The column count comes from the last header line, so nHeaderLines must be at least 1.
    st = header.get(nHeaderLines - 1).split(sep);
    Integer n_columns = st.length;
    tail = new ArrayList<>(as.subList(end, as.size()));
    lines = new ArrayList<>(as.subList(nHeaderLines, end)); 

    lineMap = new HashMap<String, String>();
     for (String s : lines) {
       st = s.split(sep);
       StringBuilder postfix = new StringBuilder();
       // Short rows are padded with tabs up to the header's column count. For example, a 25-field
       // row under a 28-field header gets three tabs appended to its stored line.
       if (st.length < n_columns) {
         int diff = n_columns - st.length;
         for (int i=0; i<diff; i++) postfix.append(sep);
       }
       String key = st[2] + "|" + st[3];
       // Only the first row for each key is kept; later rows with the same key are skipped in both
       // maps.
       if (!lineMap.containsKey(key)) {
         l.put(key, new LocationAndGenotype(st[2], Integer.valueOf(st[3]), st[20], st[21], Double.valueOf(st[26])));
         lineMap.put(key, s + postfix.toString());
       }
     }

  }
  catch(Exception e) {
    // Any failure, such as a malformed number or too few columns, prints the trace and exits with
    // status 1.
    e.printStackTrace(); 
    System.exit(1);
  }
  return l;
}
}
