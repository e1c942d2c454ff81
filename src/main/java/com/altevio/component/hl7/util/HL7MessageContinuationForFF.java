package com.altevio.component.hl7.util;

import com.altevio.component.core.ValidationException;
import com.altevio.component.hl7.data.Message;
import com.altevio.component.util.ComponentResourceManager;
import com.altevio.component.util.MessageCache;
import com.altevio.component.util.MessageCacheFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

/**
 *         <p>
 *         This class implements the HL7 Message Continuation behavior using
 *         continuation pointers. The aggregation of split ( parts of original )
 *         messages are aggregated with this behavior. This class also fills the
 *         Cache with required message and referring pointers.
 */
public class HL7MessageContinuationForFF implements HL7MessageContinuation {

	MessageCache mc;

	String cacheType = "Memory";

	static {
		ResourceBundle rb = ComponentResourceManager.getInstance().getBundle(
				"com.altevio.component.hl7.util.hl7segment");
		// These bundle values name cache keys and segment markers shared by every instance,
		// because all the state in this class is static.
		aggregateId = rb.getString("AggregateId");
		SegmentDlmtr = rb.getString("SegmentDelimiter");
		addendum = rb.getString("SegmentContPtr");
		completedMsgsId = rb.getString("CompletedMsgId");
		msgContPtr = rb.getString("MsgContPtr");

		headerPtrMapping = new Hashtable();
		trailerPtrMapping = new Hashtable();
		AGGREGATES = new Hashtable();
		AGGREGATES_STORE = new Hashtable();
		COMPLETEDMSGS = new ArrayList();
	}
	static String aggregateId;

	static String SegmentDlmtr;

	static String addendum;

	static String completedMsgsId;

	static String msgContPtr;
	// this hashtable is for storing headerPointers and corrsponding
	// trailerpointers
	static Hashtable headerPtrMapping;

	static Hashtable trailerPtrMapping;

	// store the header ocntent against the aggregated key
	static Hashtable AGGREGATES;

	// store the header content in a arraylist against the aggregrated key in the
	// hashtable
	static Hashtable AGGREGATES_STORE;

	// ArrayList to maintain the list of keys of completed messages.
	static ArrayList COMPLETEDMSGS;


	/**
	 * A factory method returning a MessageCache implementation based on the type
	 * specified.
	 * 
	 * @param ct
	 * @throws Exception
	 */
	public void setCacheType(String ct) throws Exception {
		cacheType = ct;
		mc = MessageCacheFactory.getInstance().getMessageCache(cacheType);
	}

	/**
	 * Helper method returning the field delimiter used in the message,
	 * i.e. the fourth character of the message.
	 */
	private String getFieldDelim(String msg) {
		return String.valueOf(msg.charAt(3));
	}

	/**
	 * Helper method to parse the segment delimiter used in the message
	 * 
	 * @throws ValidationException
	 */
	private void setSegmentDelim(String msg) throws ValidationException {
		// The segment delimiter is static, so each incoming message overwrites it for all
		// instances.
		SegmentDlmtr = CommonUtils.getSegmentDelimiter(msg);
	}

	/**
	 * Returns a Message generated from MessageCache based on the key provided
	 * 
	 * @param key
	 * @return Message from MessageCache
	 */
	public Message getMessage(String key) {
		Message msg = (Message) mc.get(key);
		return msg;
	}

	/**
	 * Aggregates message based on message continuation pointers and returns a
	 * String representation.
	 * 
	 * @param newMsg
	 * @return String Aggregated message
	 * @throws Exception
	 */
	public String  aggregateMsg(String newMsg)
			throws Exception {
		setSegmentDelim(newMsg);
		// A message with no header pointer, or too few fields to hold one, counts as new.
		if (isNewMsg(newMsg)) {
			// NewMsg is complete message, no aggregation is required.
			if (isMsgComplete(newMsg)) {
				String key = getKey(newMsg);
				// A complete message needs a non-empty id in field 9 to be cached.
				if (key == null || key.equals("")) {
					throw new Exception();
				} else {
					storeMsg(key, newMsg);
					return newMsg;
				}
			} else {
				// Message is not complete
				// store the trailer pointer
				String key = getKey(newMsg) + getTrailerPtr(newMsg);
				storeTrailerPtr(key, newMsg);
				storeMsg(key, newMsg);
				String aggragatedMsg = "";
				try {
					aggragatedMsg = checkAndFormAggragate();
					if (isMsgComplete(aggragatedMsg)) {
						
						return aggragatedMsg;
					} else {
						
						return null;
					}
				} catch (Exception e) {
					return null;
				}
			}
		} else {
			// store the header pointer and the trailer pointer
			// as User can store it in any order
			String key = getKey(newMsg);
			try {
				key += getTrailerPtr(newMsg);
			} catch (ArrayIndexOutOfBoundsException ae) {
				// trailer pointer not present
			}
			// Header is stored before the trailer because a part may carry only one of the two
			// pointers.
			storeHeaderPtr(key, newMsg);			
			try {
				storeTrailerPtr(key, newMsg);
			} catch (ArrayIndexOutOfBoundsException ae) {
				// trailer pointer not present
				
			}
			storeMsg(key, newMsg);
			
			// check if the aggregated message has all parts stored, by
			// calling a method to check against hashtable containing the
			// trailer and header pointers.
			String aggragatedMsg = "";
			try {
				aggragatedMsg = checkAndFormAggragate();
				if (isMsgComplete(aggragatedMsg)) {
					return aggragatedMsg;
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * This method feeds the Aggregate with the split messages (parts) based on
	 * the header pointer and trailer pointer match. Based on the match with the
	 * header and trailer pointer existed in the message Contents .
	 * @return String Aggregate of parts
	 */
	private String checkAndFormAggragate() {

		String aggrMsg = "";

		// Loops until no header pointer matches any trailer pointer; each call to findAndAppend
		// consumes one matched pair.
		while (matchExists()) {

			try {
				aggrMsg = findAndAppend();
			} catch (Exception e) { // ignore
				
			}
		}
		return aggrMsg;
	}

	/**
	 * This method searches the hashtables containing the pointers to see if
	 * match exists, ie, constrol has header and trailer data of the same msg.
	 * @return boolean indicates if match exists
	 */
	private boolean matchExists() {
		Set keySet = headerPtrMapping.keySet();
		Iterator it = keySet.iterator();

		while (it.hasNext()) {
			String hdrPtr = (String) it.next();
			if (trailerPtrMapping.containsKey(hdrPtr))
				return true;
		}
		return false;
	}

	/**
	 * Checks through the pointers to see if the message is complete<br>
	 * return true if all the parts are present
	 * @param msg
	 * @return boolean indicates if msg is complete of all parts
	 */
	public boolean isMsgComplete(String msg) {
		String[] st = msg.split(SegmentDlmtr);
		// Completeness is judged only by the last segment's three-character name not containing
		// the continuation marker.
		String line = st[st.length - 1];
		String seg = line.substring(0, 3);

		if (!(seg.indexOf(msgContPtr) != -1) && isNewMsg(msg)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Helper method to store the header pointer
	 * @param msg
	 */
	private void storeHeaderPtr(String key, String msg) {
		String headerPtr = getHeaderPtr(msg);
		headerPtrMapping.put(headerPtr, key);
	}

	/**
	 * Helper method to fetch the header pointer
	 * @param msg
	 * @return header pointer
	 */
	private String getHeaderPtr(String msg) {
		String hdrPtr;
		String[] s1 = msg.split(SegmentDlmtr);
		String firstline = s1[0];
		String lim = "\\" + getFieldDelim(msg);
		String[] tokens = firstline.split(lim);
		// Index 13 of the first segment split on the field delimiter is the header pointer; a
		// shorter segment throws ArrayIndexOutOfBoundsException.
		hdrPtr = tokens[13]; // 13 is the header ptr position
		return hdrPtr;
	}

	/**
	 * Helper method to get the key from the message 
	 * @return key 
	 */
	public  String getKey(String msg) {
		String[] s1 = msg.split(SegmentDlmtr);
		String firstline = s1[0];
		String lim = "\\" + getFieldDelim(msg); 
		String[] tokens = firstline.split(lim);
		// Index 9 of the first segment is used as the message id.
		return tokens[9]; 
	}

	/**
	 * Helper method to store the trailer pointer from the message
	 * @param msg
	 */
	private void storeTrailerPtr(String key, String msg) {
		String trailerPtr = getTrailerPtr(msg);
		trailerPtrMapping.put(trailerPtr, key);
	}

	/**
	 * Helper method to access the trailer pointer from the message
	 * @param msg
	 * @return trailer pointer
	 */
	private String getTrailerPtr(String msg) {
		String trailerPtr;
		String[] s1 = msg.split(SegmentDlmtr);
		int len = s1.length;
		String lastline = s1[len - 1];
		String lim = "\\" + getFieldDelim(msg); 
		String[] tokens = lastline.split(lim);
		// Index 1 of the last segment is the trailer pointer; a shorter segment throws
		// ArrayIndexOutOfBoundsException.
		trailerPtr = tokens[1]; 
		return trailerPtr;
	}

	/**
	 * Helper method to store the parsed key or the part of the original msg in cache
	 * @param key
	 * @param object
	 */
	private void storeMsg(String key, String object) {
		Message m = new Message();
		m.setObject(object);
		// An empty or null key silently skips caching.
		if (key != null && !key.equals(""))
			mc.put(key, m);
	}

	/**
	 * Check if the new msg is fresh message or Part
	 * @param msg
	 * @return boolean, true if fresh
	 */
	public boolean isNewMsg(String msg) {
		String key = "";
		try {
			key = getHeaderPtr(msg);
		} catch (ArrayIndexOutOfBoundsException ae) {
			return true;
		}
		if (key.equals(""))
			return true;
		else
			return false;
	}

	/**
	 * This method searches the trailer and header pointers for matching
	 * pointers consequently retrieves the content of the message parts
	 * from temporal memory store  
	 * @return String
	 */
	private String findAndAppend() {
		String aggrMsg = null;
		Iterator it = headerPtrMapping.keySet().iterator();

		String hdrPtr;
		String trPtr;
		while (it.hasNext()) {
			hdrPtr = (String) it.next();

			if (trailerPtrMapping.containsKey(hdrPtr)) {
				trPtr = hdrPtr;
				// A pointer that is both a trailer of one part and a header of another joins those
				// two parts; the older part comes first.
				String prevMsgId = (String) trailerPtrMapping.remove(trPtr);
				
				Message m1 = getMessage(prevMsgId);
				String oldMsg = (String) m1.getCachedObject();
				Date d1 = m1.getCreationTime();
				
				String postMsgId = (String) headerPtrMapping.remove(trPtr);
				Message m2 = getMessage(postMsgId);
				String newMsg = (String) m2.getCachedObject();
				Date d2 = m2.getCreationTime();
				
				
				String partIds = "";
				// Find where msg continuation pointer pointer exists.
				int i = oldMsg.lastIndexOf(msgContPtr);
								
				//Index of first occurence of segment delimiter in new message
				int j = newMsg.indexOf(SegmentDlmtr) + SegmentDlmtr.length();
				String[] s3 = oldMsg.split(SegmentDlmtr);
				int penUltimatePos = s3.length - 2;
				String penultimateLine = s3[penUltimatePos];
				String segmentHeader = penultimateLine.substring(0, 3);
				
				// A short segment of the addendum type before the last segment is cut at that
				// segment instead of at the continuation marker.
				if (segmentHeader.equals(addendum) && penultimateLine.length() < 5) {
					int k = oldMsg.lastIndexOf(addendum);
					aggrMsg = oldMsg.substring(0, k - 1) + newMsg.substring(j - 1);	
				}else {
				
					aggrMsg = oldMsg.substring(0, i - 1) + newMsg.substring(j - 1);
				}
				
				//oldMsg trimmed at continuationPointer index
				//newMsg substring exVal.length-1 till length
				 //trimmed old msg and ex value are concatenated
				// The two parts leave the cache only once they are joined, so a failed join keeps them.
				mc.remove(prevMsgId);
				mc.remove(postMsgId);

				Message aggr = new Message(true, aggrMsg);
				String aggrMsgId;
				// The merged message keeps the earlier creation time, so timeouts count from the
				// first part; a suffix of "A" marks a first-level aggregate id.
				if(d1.before(d2)) {
					// m1 message was created before m2
					aggr.setCreationTime(d1);
					aggrMsgId = prevMsgId;
					if(!m1.isAggregate()) {
						aggrMsgId += "A";
					}
				}else {
					aggr.setCreationTime(d2);
					aggrMsgId = postMsgId;
					if(!m2.isAggregate()) {
						aggrMsgId +="A";
					}
					
				}
				
				if(m1.isAggregate()) {
					// check the previous part and remove it
					String idList = (String)AGGREGATES.remove(prevMsgId);
					AGGREGATES_STORE.remove(prevMsgId);
					// idList begins with its own ";".
					partIds += idList;  
					
				}else {
					partIds += (";" + prevMsgId);
				}
				if(m2.isAggregate()) {
					// check the next part and remove it
					String idList = (String)AGGREGATES.remove(postMsgId);
					AGGREGATES_STORE.remove(postMsgId);
					partIds += idList;  
					
				}else {
					partIds += (";" + postMsgId);
				}
				
				// check if message is complete.
				if (isMsgComplete(aggrMsg)) {
					
					// the complete message is keyed by its own message id
					aggrMsgId = getKey(aggrMsg);
								
					
					//add the part ids to the list of completed message ids in cache
					try{

						Message COMPLETEDMSGS_STORED = (Message)mc.get(completedMsgsId);
						String[] ids = partIds.split(";");
						ArrayList Stored_ComplIds = (ArrayList) COMPLETEDMSGS_STORED.getCachedObject();
						
						// partIds begins with ";", so ids[0] is empty: the ids start at 1.
						for(int k=1;k<ids.length;k++){
							Stored_ComplIds.add(ids[k]);
						}
						COMPLETEDMSGS_STORED.setObject(Stored_ComplIds);
						mc.update(completedMsgsId, COMPLETEDMSGS_STORED);										
					}catch (Exception e){
						
						// Any failure reading the stored completed list falls back to the shared
						// static list, which is then cached under the completed id.
						String[] ids = partIds.split(";");
						
						for(int h=1;h<ids.length;h++){
							COMPLETEDMSGS.add(ids[h]);
						}
						Message cmsgs = new Message();
						cmsgs.setObject(COMPLETEDMSGS);
						mc.put(completedMsgsId,cmsgs);
					}
					
					
					
					//add the final message part in cache with aggr id as key
					mc.put(aggrMsgId, aggr);

					//remove the previous old values
					try{
						//need to remove old values for aggregateId from cache
						Message AggregatesFromCache = (Message)mc.get(aggregateId);
						
						Hashtable aggrIdsFromCache = 	(Hashtable)AggregatesFromCache.getCachedObject();
						
						aggrIdsFromCache.remove(prevMsgId);
						aggrIdsFromCache.remove(postMsgId);
						AggregatesFromCache.setObject(aggrIdsFromCache);

						//need to add the updated aggregateId Values to Cache.
						mc.update(aggregateId,AggregatesFromCache);	
					}catch (Exception e){
						
					}
					
					
					return aggrMsg;
				} else {

					String[] ids = partIds.split(";");
					ArrayList partids = new ArrayList();
					
					for(int k=1;k<ids.length;k++){
						partids.add(ids[k]);
					}
					//store the part id list against the aggregated id in hashtable
					AGGREGATES_STORE.put(aggrMsgId, partids);
					
					
					AGGREGATES.put(aggrMsgId, partIds);
					
					//next store the message inside the cache as a value for a hashtable to be used by
	    			//TimeoutEvaluation
	    			
	    			//check if cache contains AGGREGATES, try to get value from cache for this key
					try{
					
						//need to store this aggregates hashtable inside cache as well, in order
						//to ensure data consistency, and so that a 3rd party can get access
						//to the part ids of the aggregated messages.
						//if cache contains then simply store the aggrid as key and part ids arraylist as values
						
						Message AggregatesFromCache = (Message)mc.get(aggregateId);
						
						Hashtable aggrIdsFromCache = 	(Hashtable)AggregatesFromCache.getCachedObject();
						
						// The new aggregate replaces its two inputs in the cached table that
						// timeout evaluation reads, also when it keeps the id of one of them.
						aggrIdsFromCache.remove(prevMsgId);
						aggrIdsFromCache.remove(postMsgId);
						
						aggrIdsFromCache.put(aggrMsgId, partids);
						AggregatesFromCache.setObject(aggrIdsFromCache);

						//need to add the updated aggregateId Values to Cache.
						mc.update(aggregateId,AggregatesFromCache);	
					}catch(Exception e){
						
						//this is for the first time when value has not been put in mc under
						//the aggregate id key
						
						Message amsgs = new Message();
						amsgs.setObject(AGGREGATES_STORE);
						mc.put(aggregateId,amsgs);
					}
	    			try{
	    				// The merged part is registered again under its own pointers so that it
	    				// can match further parts.
	    				storeHeaderPtr(aggrMsgId, aggrMsg);
	    			}catch (ArrayIndexOutOfBoundsException ae) {
	    				// header pointer not present
	    				
	    			}
	    			try{
	    				storeTrailerPtr(aggrMsgId, aggrMsg);
	    			}catch(ArrayIndexOutOfBoundsException ae){
	    				//trailer pointer not present
	    			}
					
					mc.put(aggrMsgId,aggr);
					
					return aggrMsg;
					
				}
			}
		}
		return aggrMsg;
	}
}
