package fenronia.util;

import net.sf.picard.filter.SamRecordFilter;
import net.sf.samtools.SAMRecord;

public class MQFilter implements SamRecordFilter{

	private int mq=0;
	
	public MQFilter(int min_mq){
		mq=min_mq;
	}
	

	
	@Override
	public boolean filterOut(SAMRecord arg0) {
		if(arg0.getMappingQuality()<mq){
			return true;
		}
		else return false;
	}


	@Override
	public boolean filterOut(SAMRecord arg0, SAMRecord arg1) {
		if((arg0.getMappingQuality()<mq) && (arg1.getMappingQuality()<mq)){
			return true;
		}
		else return false;
	}
}
