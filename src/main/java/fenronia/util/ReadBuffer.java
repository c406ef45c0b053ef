package fenronia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * This data structure will be used for creating a small buffer of read ids 
 * which records will be read from 
 */
public class ReadBuffer<K,V>  extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private int MAX_ENTRIES = 100;

	public ReadBuffer(int initialCapacity, float loadFactor, int max) {
		super(initialCapacity, loadFactor);
		this.MAX_ENTRIES = max;
	}
	
	public ReadBuffer(int max) {		
		this.MAX_ENTRIES = max;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		// This runs after each put. Returning true drops the oldest entry, so the size never
		// exceeds the maximum.
		if (size() > MAX_ENTRIES) {
			return true;
		}
		return false;
	}
	
	//just for dev purpose
	public static void main (String args[]) {
		ReadBuffer<String, Boolean> rb = new ReadBuffer<String,Boolean>(100);
		for (int i=0; i<200; i++){
			 System.out.print(i + " ");
			 rb.put("test" + i, true);
			 System.out.println(rb.size());
		}
		// After 200 puts with a maximum of 100, test0 to test99 are evicted, so this prints false,
		// false, true, true.
		System.out.println(rb.containsKey("test0"));
		System.out.println(rb.containsKey("test99"));
		System.out.println(rb.containsKey("test100"));
		System.out.println(rb.containsKey("test150"));
	}
	
}
