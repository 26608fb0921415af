/*
 * Keeps log lines in memory; getList hands out the live list, and reachedListSize empties it past
 * 3000 entries, leaving one notice.
 */
package protocols;

import java.util.ArrayList;

public class StatusLog {

	private final ArrayList<String> log = new ArrayList<String>();
	
	

	public void addLogString(String textToAdd) {
		
		
		log.add(textToAdd);		
	}

	public int getListSize() {
		
		
		return  log.size();

	}
	public ArrayList<String> getList() {
		
		return log;
		
	}
	
	public boolean reachedListSize(){
		
		if(log.size() >3000) {
		
		log.clear();
		
		log.add("Reached maximum log size\n");
		return true;
		
		}else return false;
	}
	
	
}
