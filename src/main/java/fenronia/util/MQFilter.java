/*
 * Picard read filter that drops a record whose mapping quality is below the given minimum; a pair
 * is dropped only when both mates fall below it.
 */
package fenronia.util;

import net.sf.picard.filter.SamRecordFilter;
import net.sf.samtools.SAMRecord;

public class MQFilter implements SamRecordFilter{

	private int mq=0;
	
	public MQFilter(int min_mq){
		mq=min_mq;
	}
	

	
	@Override
	public boolean filterOut(SAMRecord record) {
		if(record.getMappingQuality()<mq){
			return true;
		}
		else return false;
	}


	@Override
	public boolean filterOut(SAMRecord first, SAMRecord second) {
		if((first.getMappingQuality()<mq) && (second.getMappingQuality()<mq)){
			return true;
		}
		else return false;
	}
}
