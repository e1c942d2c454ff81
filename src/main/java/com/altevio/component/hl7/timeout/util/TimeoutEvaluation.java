package com.altevio.component.hl7.timeout.util;

import com.altevio.component.hl7.data.Message;
import com.altevio.component.util.MessageCache;
import com.altevio.component.util.MessageCacheFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class finds all the messages which are considered as stale if they exceed
 * the time interval specified (timeInterval) with the existing messages/aggregates
 * in cache. It also removes the hashtable containing the aggregated ids (pointers
 * mapping).
 */
public class TimeoutEvaluation {

	MessageCache mc;
	
	double timeInterval;
	ArrayList STALEIDS = new ArrayList();
	
	/**
	 * A factory method returning a MessageCache implementation based on the type specified.
	 * @param ct
	 * @throws Exception
	 */
	public void setCacheType(String ct) throws Exception {
		mc = MessageCacheFactory.getInstance().getMessageCache(ct);
	}
	
	/**
	 * Finds all the messages/aggregates which exceed the time interval specified
	 * and adds them to a list (ArrayList).
	 */
	public void evaluate(){

		// Cache keys "AGGREGATES" and "COMPLETEDMSGS" are literal here, so they must match the
		// values the continuation class reads from its resource bundle for those entries.
		if(mc.containsKey ("AGGREGATES")) {
		
			//returns the aggregate list of ids (the hashtable containing aggrid as key and idlist as values)
			//This is for removing old aggregated keys as they can also exceed the given tim interval
			Message m1 = (Message) mc.get("AGGREGATES");
			
			// Each value in this table is the list of part ids that were merged into the aggregate
			// stored under the key.
			Hashtable aggregates = (Hashtable)m1.getCachedObject(); 
			
			Enumeration keys = aggregates.keys();
			
			while(keys.hasMoreElements()) {
				
				String elementKey = (String) keys.nextElement();
				// Only an aggregate older than the interval is stale; a younger one waits for its
				// other parts.
				Message m = (Message)mc.get(elementKey);
				Date d = m.getCreationTime();
				long t1  = d.getTime();
				long t2  = System.currentTimeMillis();
				if(t2 - t1 <= timeInterval)
					continue;
				
				ArrayList parts = (ArrayList)aggregates.get(elementKey);
				
				Iterator it = parts.iterator();
				String key = null;
				while(it.hasNext()) {
					key = (String)it.next();
					// A part joined into the aggregate has left the cache: it is not queued.
					if(mc.containsKey(key))
						STALEIDS.add(key);
				}
				
				// The stale aggregate leaves the table and stays in the cache, so the loop below
				// hands it back.
				aggregates.remove(elementKey);
				
			}
		
			mc.remove("AGGREGATES");
		}
		
		if(mc.containsKey ("COMPLETEDMSGS")) {
			
			//returns the list of completed part ids.
			Message msg = (Message) mc.get ("COMPLETEDMSGS");
			
			ArrayList completedIds = (ArrayList)msg.getCachedObject(); 
			
			// Ids of parts already merged into a complete message are purged without being
			// reported as stale.
			Iterator it = completedIds.iterator();
			String key = null;
			while(it.hasNext()) {
				key = (String)it.next();
				mc.remove(key);
			}
				
			
			mc.remove("COMPLETEDMSGS");
		}
		
		try{
			Set set = mc.keySet();
			// The key set is copied to an array first because the loop removes entries from the
			// cache while iterating.
			Object[] keyArr = set.toArray();
			
			for(int i=0; i< keyArr.length; i++ ) {
				Object object = keyArr[i];
				Message m = (Message)mc.get(object);
				
				Date d = m.getCreationTime();
				double t1  = d.getTime() ;
				double t2  = System.currentTimeMillis() ;
				// Interval is in milliseconds; for example, an interval of 60000 marks entries
				// created more than one minute ago.
				if(t2 - t1 > timeInterval) {
					
					// The bookkeeping entries are dropped rather than reported, so they never
					// reach getNextStale.
					if((((String)object).equalsIgnoreCase("COMPLETEDMSGS")) || (((String)object).equalsIgnoreCase("AGGREGATES"))){
						mc.remove(object);
					}else {
						STALEIDS.add(object);
					}
				
				}	
			}
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("" + e.getMessage());
		}
		
	}
	
	/**
	 * Returns the next stale message/aggregate in the list.
	 * @return String next stale message
	 */
	public String getNextStale(){
		
		String staleMsgKey = null;
		String staleMsg = null;
		try{
	  		
	  		// Ids are handed out in the order they were added, skipping those no longer in the
	  		// cache; an empty list makes this method return null.
	  		while(staleMsgKey == null && !STALEIDS.isEmpty()){
	  		staleMsgKey = (String)STALEIDS.remove(0);
	  		if(!mc.containsKey(staleMsgKey))
	  			staleMsgKey = null;
	  		}
	  		STALEIDS.trimToSize();
	  		Message m = null;
	  		if(staleMsgKey != null){
	  			m = (Message)mc.get(staleMsgKey);
	  			staleMsg = (String)m.getCachedObject();
	  			// remove the stale message from the cache.
	  			mc.remove(staleMsgKey);
	  		}
	  		
	  	}catch (Exception e){
	  		e.printStackTrace();
	  	}
		return staleMsg;
	}
	
	/**
	 * Check if the stale list is empty
	 * @return boolean
	 */
	public boolean isStaleListEmpty(){
		if(STALEIDS.isEmpty()){
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the time interval specified by user.
	 * @return double timeInterval
	 */
	public double getTimeInterval() {
		return timeInterval;
	}
	/**
	 * Sets the time interval to be calculated to check if a msg has exceeded
	 * @param timeInterval
	 */
	public void setTimeInterval(double timeInterval) {
		this.timeInterval = timeInterval;
	}

}
