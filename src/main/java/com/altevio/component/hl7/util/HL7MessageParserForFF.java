/*
 * Parses a pipe-delimited HL7 text message against a versioned schema into a tree of data holders,
 * checking structure, lengths, required values and code-table values as it goes.
 * buildMessageObject is the entry point. It reads the delimiters from the MSH segment, joins
 * continuation segments, checks the version and the message and event types, and loads the schema.
 * It then walks the text downward through parseSegments/parseGroup,
 * parseFields/processRepeatedField, parseComposites and parseSubComposites. Each level cuts its
 * text with getToken and adds a holder per item. The delimiter fields, lineNumber, consumed,
 * codeMap and msgDH are per-message state that every level reads. storeMsgValue may be called only
 * after a successful build.
 */
package com.altevio.component.hl7.util;

import com.altevio.component.core.Schema;
import com.altevio.component.core.ValidationException;
import com.altevio.component.hl7.core.HL7CodeTable;
import com.altevio.component.hl7.core.HL7ComplexDataHolder;
import com.altevio.component.hl7.core.HL7ComplexSchemaBase;
import com.altevio.component.hl7.core.HL7Composite;
import com.altevio.component.hl7.core.HL7ErrorLocation;
import com.altevio.component.hl7.core.HL7Field;
import com.altevio.component.hl7.core.HL7Segment;
import com.altevio.component.hl7.core.HL7SegmentGroup;
import com.altevio.component.hl7.core.HL7ValidationException;
import com.altevio.component.hl7.data.Message;
import com.altevio.component.hl7.helper.HL7BuilderHelper;
import com.altevio.component.hl7.helper.HL7CodeTableLoaderHandler;
import com.altevio.component.hl7.helper.HL7SchemaLoader;
import com.altevio.component.hl7.helper.Library;
import com.altevio.component.util.MessageCache;
import com.altevio.component.util.MessageCacheFactory;

import java.util.Map;

/**
 * This class helps to parse the text message into hierarchial object format.
 */
public class HL7MessageParserForFF implements MessageParser{
	
	/**
	 * Working copy of the whole message; adjustContinuationSegment rewrites it, and it is the text
	 * that parseSegments walks.
	 */
	private String msg;
	/**
	 * Static, so every parser instance shares the cache that storeMsgValue last selected.
	 */
	private static MessageCache messageCache;
	private HL7ComplexSchemaBase msgSchema;
	/**
	 * Root holder for the message; every segment holder is added straight to it, whether the
	 * segment sits at top level or inside a group.
	 */
	private HL7ComplexDataHolder msgDH;
	
	private String basePath;
	/**
	 * The five delimiter strings are set per message by setAllDelim and read by all parse methods,
	 * so they are valid only after buildMessageObject has reached that step.
	 */
	private String fldDelim;
	private String subCompDelim;
	private String compDelim;
	private String escapeChar;
	private String segmentDelim;
	private String reptDelim;
	/**
	 * Prefixed to a delimiter before String.split so that characters with regex meaning, such as |
	 * or ^, are matched literally; e.g. "\\" + "|" gives the pattern \|.
	 */
	private static final String splitAppender = "\\";
	/**
	 * Code tables for the message version, keyed by table code string, loaded in
	 * buildMessageObject and used by all table checks.
	 */
	private Map codeMap = null;
	/**
	 * MSH split on the field delimiter; element 8 is read as the message type, element 9 as the
	 * cache key and element 11 as the version.
	 */
	private String[] mshSegmentInfo;
	
	/**
	 * Reset to 1 at the start of buildMessageObject, so a reused instance counts each message
	 * from its own first line.
	 */
	private int lineNumber = 1; //hl7 lineNumber starts at 1
	
	/**
	 * Shared with parseGroup: true while the segment just parsed is still at the head of the
	 * remaining text, false once the text has moved past it. The final extra-segment check reads
	 * it.
	 */
	boolean consumed = false;
	private String version;
	
	/**
	 * Code-table ids looked up in codeMap to validate the two components of the message type.
	 */
	private static final String MSGTYPE_CODETABLE = "0076";
	private static final String EVENTTYPE_CODETABLE = "0003";
	
	// setting cache object type
	private void setCacheType(String ct) throws Exception{
			// Replaces the shared static cache with the one the factory returns for this type
			// name.
			messageCache = MessageCacheFactory.getInstance().getMessageCache(ct);
	}
	
	/**
	 * Stores the parsed holder tree in the in-memory cache under element 9 of the split MSH and
	 * returns that key. It needs buildMessageObject to have succeeded first, since it reads msgDH
	 * and mshSegmentInfo.
	 */
	public String storeMsgValue() throws Exception{	
		setCacheType("Memory");
		Message m = new Message();
		m.setObject(msgDH);
		messageCache.put(mshSegmentInfo[9], m);		
		return mshSegmentInfo[9];
	}
	
	/**
	 * This method parses the message delimiter and sets the
	 * field, composite and segment delimiters
	 * @throws ValidationException
	 */
	private String setAllDelim() throws ValidationException{
		// The segment delimiter must come first, because it is used to cut the MSH text out of the
		// message.
		segmentDelim = CommonUtils.getSegmentDelimiter(msg);
		String mshData = CommonUtils.getMSH(msg, segmentDelim);
		// Positions are taken as field, component, repetition, escape and sub-component, in that
		// order; every split in this class relies on this mapping.
		char[] delims = CommonUtils.getDelimiters(mshData);
		fldDelim = String.valueOf(delims[0]);
		compDelim =  String.valueOf(delims[1]);
		reptDelim = String.valueOf(delims[2]);
		escapeChar = String.valueOf(delims[3]);
		subCompDelim = String.valueOf(delims[4]);
		return mshData;
	}
	
	public void setBasePath(String base){
		basePath = base;
	}
	
	public void setMsg(String msg){
		this.msg = msg;
	}
	
	/**
	 * This method checks for segment continuation and joins continued segments
	 *
	 **/
	private void adjustContinuationSegment(){
		// Deleting the segment delimiter together with "ADD" joins an ADD segment onto the segment
		// before it, e.g. "OBX|1|a\rADD|b" becomes "OBX|1|a|b". The loop repeats until no such
		// pair remains.
		while(msg.indexOf(segmentDelim+"ADD")!=-1){
			msg = msg.replaceAll(segmentDelim+"ADD","");
		}
	}
	
	/**
	 * This method builds the object hierarchy for a String message
	 * @param Message
	 */
	public void buildMessageObject(String Message) throws Exception{		
		// Reset first, so the "Line: 1" in the error below and all later line numbers count from
		// this message's MSH.
		lineNumber = 1;
		if (!Message.startsWith("MSH")){
			HL7ErrorLocation errorLoc = CommonUtils.createErrorLocation("MSH", "1", "1", "1", "1", null);
			throw new HL7ValidationException(101, "Line: " + lineNumber + "," + " MSH segment is missing", errorLoc);
		}
		setMsg(Message);
		// setMsg must precede this step, because the delimiters are read from msg; continuation
		// joining must follow it, because it needs segmentDelim.
		String mshData = setAllDelim();
		adjustContinuationSegment();
		
		// Splits the MSH as it was before continuation joining, since setAllDelim returned the MSH
		// text taken at that point.
		mshSegmentInfo = CommonUtils.splitField(mshData, fldDelim.charAt(0));	
		String MessageType = mshSegmentInfo[8];
		String versionfield = mshSegmentInfo[11];
		// Keeps only the first component of the version field, e.g. "2.5^xyz" gives "2.5".
		this.version = versionfield.split(splitAppender + compDelim)[0];
		checkVersion(version);
				
		Library loader = Library.getInstance();
		// The shared loader keeps the first base path it gets; basePath is used only if none is
		// set yet.
		if(loader.getBaseSchemaPath() == null)
			loader.setBaseSchemaPath(basePath);
		
		try{
			// Tables are loaded before the type checks, because checkMessageType and
			// checkEventType read codeMap.
			codeMap = HL7CodeTableLoaderHandler.getInstance().loadSchema(version);
			// "ADT^A01^ADT_A01" splits into ADT, A01 and ADT_A01. A type with no second component
			// makes msgTypes[1] throw, and the generic catch below reports that as error 207.
			String[] msgTypes = MessageType.split(splitAppender + compDelim);
			checkMessageType(msgTypes[0]);
			checkEventType(msgTypes[1]);
			// Rebuilds only type and event, dropping any third component, so the schema lookup key
			// is e.g. "ADT^A01".
			MessageType = msgTypes[0] + compDelim + msgTypes[1];
			msgSchema  = HL7SchemaLoader.getInstance().loadSchema(version, MessageType);		
		}catch(HL7ValidationException ve){
			throw ve;
		}
		catch(Exception e){
			e.printStackTrace();
			throw new HL7ValidationException(207, "Application internal error while loading schema. Reason: " + e.getMessage(), null);
		}
		
		try{
			// The root holder gets the whole joined message text as its value before segment
			// parsing begins.
			msgDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(msgSchema);
			msgDH.setValue(msg);
		}catch(Exception e){
			throw new HL7ValidationException(207, "Application internal error while building schema object. Reason: " + e.getMessage(), null);
		}
		// Parsing starts from the top of the message, so the MSH itself is matched against the
		// schema's first segment.
		parseSegments(msg);	
	}
	
	private void checkVersion(String version) throws HL7ValidationException{
		// Exact string match, so "2.3.1" passes but "2.3.0" or "2.6" gives error 203.
		String[] allowedVersions = {"2.1", "2.2", "2.3", "2.3.1", "2.4", "2.5"};
		for(int i=0; i<allowedVersions.length;i++){
			if(version.equals(allowedVersions[i]))
				return;
		}
		throw new HL7ValidationException(203, "Unsupported version id", null);
	}
	
	private void checkMessageType(String messageType) throws HL7ValidationException{
		// A missing table here is an internal error (207), not a message error.
		HL7CodeTable codeTable = (HL7CodeTable)codeMap.get(MSGTYPE_CODETABLE);
		if(codeTable == null)
			throw new HL7ValidationException(207, "Application internal error. Cannot find CodeTable for code: " + MSGTYPE_CODETABLE, null);
		
		// Message-type values not in that table give error 200.
		if(!codeTable.containsCode(messageType))
			throw new HL7ValidationException(200, "Unsupported message type", null);
	}
	
	private void checkEventType(String evtType) throws HL7ValidationException{
		// Same check as checkMessageType, but against the event-type table and with error 201.
		HL7CodeTable codeTable = (HL7CodeTable)codeMap.get(EVENTTYPE_CODETABLE);
		if(codeTable == null)
			throw new HL7ValidationException(207, "Application internal error. Cannot find CodeTable for code: " + EVENTTYPE_CODETABLE, null);
		
		if(!codeTable.containsCode(evtType))
			throw new HL7ValidationException(201, "Unsupported event code", null);
	}
	
	/**
	 * This method parses the message String into hierarchical object structure,
	 * atomically validating the String value for a given field, composite or sub-composite 
	 * by comparing it with the schema field definition.
	 * @param Message
	 */
	private void parseSegments(String Message) throws Exception{
		// segCount indexes the schema's top-level children; reptCount counts the matches of the
		// current repeatable segment.
		int segCount = 0;
		int reptCount = 0;		
		String message = Message;
		boolean continueLoop = true;
		consumed = false;
		// Ends when the schema has no more children or when the last segment text has been
		// consumed.
		while (continueLoop && (segCount < msgSchema.getChildCount())){ //while there are items in schema
			// The first segment of the remaining text; with no segment delimiter left it is the
			// whole remainder, and for empty text it is "".
			Token segment = getToken(message,segmentDelim);
			Schema newschema = msgSchema.getChild(segCount);
			if(newschema instanceof HL7Segment){
				HL7Segment segSchema = (HL7Segment)newschema;
				
				String segName = segSchema.getName();
				String segmentData = segment.getContent();
				// Prefix match on the segment name; text that has run out is "" and matches no
				// segment name, so required segments after it fail.
				if (!segmentData.startsWith(segName)){ //found another segment other than the expected
					// After at least one match, a repeatable segment ends at the first mismatch
					// and the schema moves on with the same text.
					if(segSchema.isRepeatable()){
						if(reptCount == 0 && !segSchema.isOptional()){ //non optional segment missing
							 HL7ErrorLocation hell = new HL7ErrorLocation(); 
							 hell.setSegmentSequence(lineNumber+"");
							 hell.setSegmentId(segSchema.getName());
							 throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment Sequence Error. Required Segment missing : " + segSchema.getName(), hell);
						}
						// The same segment text is tried against the next schema entry in the next
						// loop pass.
						segCount++; //move to next segment schema
						reptCount = 0;
						continue;
					}
					else if(segSchema.isOptional()){
						//do nothing
						segCount++; //move to next segment schema
						continue;
					}
					else{
						HL7ErrorLocation hell = new HL7ErrorLocation(); 
						hell.setSegmentSequence(lineNumber+"");
						hell.setSegmentId(segSchema.getName());
						throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment Sequence Error. Required Segment missing : " + segSchema.getName(), hell);
					}
				}
								
				//check field count of segment here
				int totalFields = segSchema.getChildCount();
				// The limit of twice the schema count caps the split yet still shows an overflow.
				// For non-MSH segments the name piece is subtracted, e.g. "PID|1||X" gives 4
				// pieces, so 3 fields.
				int fieldCountFound = segmentData.split(splitAppender + fldDelim, totalFields * 2).length;
				
				// MSH is not decremented because MSH-1 is the field delimiter itself, e.g.
				// "MSH|^~\&|A" gives 3 pieces for fields MSH-1 to MSH-3.
				if(!segSchema.getName().equals("MSH"))
					fieldCountFound--;
				
				if(fieldCountFound > totalFields){
					HL7ErrorLocation errLoc = CommonUtils.createErrorLocation(segSchema.getName(), lineNumber + "", null, null, null, null);
					throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Invalid Segment. " + segSchema.getName() + ", Expected Field count : " + totalFields, errLoc);
				}
				
				//create the segment value holder objects
				HL7ComplexDataHolder segDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(segSchema);
				segDH.setValue(segmentData);
				msgDH.addDataHolder(segDH);
				consumed = true;
				parseFields(segSchema,segDH,segmentData);
				
				// A non-repeatable segment moves the schema on at once. A repeatable one keeps the
				// same schema entry, so the next segment is tried against it first.
				if(!segSchema.isRepeatable()){
					segCount++; //move to next segment schema
					reptCount = 0;
				}
				else{
					// With maxOccurs 2, a third match finds reptCount at 2 and throws.
					int maxOccurs = segSchema.getMaxOccurs();
					// reptCount counts the earlier matches, so this match is number reptCount + 1.
					if(reptCount >= maxOccurs ){
						HL7ErrorLocation hell = new HL7ErrorLocation(); 
						hell.setSegmentSequence(lineNumber+"");
						hell.setSegmentId(segSchema.getName());
						throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment Sequence Error. Segment " + segSchema.getName() + " repeats more than the MaxOccurs specified", hell);
					}
					reptCount++;
				}
				// If no segment delimiter remains, the current segment was the last. The loop
				// stops with consumed still true, so the final check does not report it.
				int ndx = message.indexOf(segmentDelim); //move to next segment value
				if(ndx==-1){
					continueLoop = false; 
					continue; 
				}
				// Skips the whole delimiter, which may be longer than one character, and counts
				// the next segment's line.
				int index = ndx + segmentDelim.length();
				message = message.substring(index);
				// The remaining text now begins with an unparsed segment, so consumed goes back to
				// false.
				consumed = false;
				lineNumber++;
			}
			else{
				
				// The group returns the text left after its segments, and the outer walk resumes
				// from there.
				String result = parseGroup(newschema, segCount, message); //parse the segmentgroup
				segCount++; //move to next segment schema
				message = result;
			}
		}
		// Any non-blank text that is still unconsumed after the schema walk is reported as an
		// extra segment; a trailing delimiter leaves "", which is accepted.
		if(!consumed && message != null && message.trim().length() != 0){
			//Extra segment in the message
			throw new HL7ValidationException(100, "Line: " + lineNumber + "," + " Extra segment present.", null);
			
		}
	}
	
	/**
	 * This method parses the group of continuous segments of a segment group.
	 * @param group
	 * @param count
	 * @param Msg
	 * @return
	 * @throws Exception
	 */
	private String parseGroup(Schema group, int count, String Msg) throws Exception{
		// Returns the text left after the group. The group uses the same lineNumber, consumed and
		// msgDH as the top-level walk.
		HL7SegmentGroup grp = (HL7SegmentGroup)group;
		String message = Msg;
		int cnt = count;
		int grpCnt = 0;
		int reptCount = 0;
		boolean continueLoop = true;
		HL7Segment prevSegment = null;
		// A sequence group walks its children in order, and a choice group, handled in the else
		// branch, consumes one segment.
		if(!grp.isThisGroupChoice()){
			while (continueLoop && (grpCnt < grp.getChildCount())){ //while there are items in group
				Token segment = getToken(message,segmentDelim);

				Schema newschema = grp.getChild(grpCnt);
				// A nested group is parsed recursively on the current text, and its returned
				// remainder replaces message.
				if(newschema instanceof HL7SegmentGroup){
					message = parseGroup(newschema, cnt, message); //parse the sub segment group
					grpCnt++; //move to next segment schema
					continue;
				}
				else{
					HL7Segment segSchema = (HL7Segment)newschema;
					String segName = segSchema.getName();
					// When there is a mismatch, the branches below decide whether to skip the
					// schema entry or throw.
					if (!segment.getContent().startsWith(segName)){ //found another segment other than the expected
						if(segSchema.isRepeatable()){
							if(reptCount == 0 && !segSchema.isOptional()){ //non optional segment missing
								HL7ErrorLocation hell = new HL7ErrorLocation(); 
								hell.setSegmentSequence(lineNumber+"");
								hell.setSegmentId(segSchema.getName());
								throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment Sequence Error. Required Segment missing : " + segSchema.getName(), hell);
							}
							grpCnt++; //move to next segment schema
							reptCount = 0;
							prevSegment = segSchema;
							continue;
						}
						else if(segSchema.isOptional() || grp.isOptional()){
							//do nothing
							grpCnt++; //move to next segment schema
							continue;
						}
						else{
							// After a non-repeatable segment matches, grpCnt is not advanced. The
							// next mismatch lands here, and the matching prevSegment name lets the
							// walk move past that entry.
							if(prevSegment != null && prevSegment.getName().equals(segSchema.getName())){
								grpCnt++;
								continue;
							}
							HL7ErrorLocation hell = new HL7ErrorLocation(); 
							hell.setSegmentSequence(lineNumber+"");
							hell.setSegmentId(segSchema.getName());
							throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment Sequence Error. Required Segment missing : " + segSchema.getName(), hell);
						}
					}
					
					
					// reptCount is cleared on a mismatch and after non-repeatable matches, so this
					// only fires if a count from a repeatable entry is still set.
					if(!segSchema.isRepeatable() && reptCount > 0){
						HL7ErrorLocation hell = new HL7ErrorLocation(); 
						hell.setSegmentSequence(lineNumber+"");
						hell.setSegmentId(segSchema.getName());
						throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment Sequence Error. Segment " + segSchema.getName() + " cannot repeat ", hell);
					}
					// The holder is added and its fields are parsed before the maxOccurs check
					// below, so a segment that repeats too often is already in msgDH when the
					// error is thrown.
					HL7ComplexDataHolder segDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(segSchema);
					segDH.setValue(segment.getContent());
					msgDH.addDataHolder(segDH);
					//store field holder object here
					parseFields(segSchema,segDH,segment.getContent());
					consumed = true;
					
					// Because reptCount is checked before it is incremented, it counts the earlier
					// matches. With maxOccurs 3, the fourth match throws.
					int maxOccurs = segSchema.getMaxOccurs();
					if(reptCount >= maxOccurs ){
						HL7ErrorLocation hell = new HL7ErrorLocation(); 
						hell.setSegmentSequence(lineNumber+"");
						hell.setSegmentId(segSchema.getName());
						throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment Sequence Error. Segment " + segSchema.getName() + " repeats more than the MaxOccurs specified", hell);
					}
					
					
					// Only repeatable segments build up a count, and a non-repeatable match resets
					// it.
					if(segSchema.isRepeatable()){
						reptCount++;
					}
					else{
						reptCount = 0;
					}
					
					// As in parseSegments, no further delimiter ends the walk with consumed true
					// and message still holding the last segment.
					int ndx = message.indexOf(segmentDelim); //move to next segment value
					if(ndx==-1){ 
						continueLoop = false;
						continue; 
					}
					int index = ndx + segmentDelim.length();
					message = message.substring(index);
					// This is recorded here so that the next mismatch can recognise the entry as
					// already matched.
					prevSegment = segSchema;
					consumed = false;
					lineNumber++;
				}
			}
		}
		else{//segment group is a choice of mutually exclusive segments
			//check if the segment is contained in the group
			Token segment = getToken(message,segmentDelim);
			// The head segment must start with the name of one of the choice's children, or error
			// 100 is thrown with the group name as segment id.
			boolean result = isContainedInChoice(grp,segment.getContent());
			if(!result){
				HL7ErrorLocation hell = new HL7ErrorLocation(); 
				hell.setSegmentSequence(lineNumber+"");
				hell.setSegmentId(grp.getName());
				throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment Sequence Error. Segment not contained in Choice", hell);
			}
			// The schema is looked up by the first three characters of the segment text.
			String header = getSegmentName(segment.getContent()); //get segment name
			// Only one segment is consumed for a choice, so repeats of the chosen segment fall to
			// the caller's next schema entry.
			HL7Segment segSchema = (HL7Segment)grp.findChild(header);
			
			HL7ComplexDataHolder segDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(segSchema);
			segDH.setValue(segment.getContent());
			msgDH.addDataHolder(segDH);
			consumed = true;
			parseFields(segSchema,segDH,segment.getContent());
			grpCnt++; //move to next segment schema
			reptCount = 0;
			// If no delimiter follows, this was the final segment: the text is returned with
			// consumed still true, so it is not reported as extra.
			int ndx = message.indexOf(segmentDelim);
			if(ndx==-1)
				return message;
			int index = ndx + segmentDelim.length();
			message = message.substring(index);
			lineNumber++;
			consumed = false;
		}
		return message;
	}
	
	/**
	 * Prefix match over all children, each cast to HL7Segment, so a choice is expected to hold
	 * segments only.
	 */
	private boolean isContainedInChoice(HL7SegmentGroup choice, String name){
		int counts = choice.getChildCount();
		for(int i=0; i<counts; i++){
			HL7Segment seg = (HL7Segment)choice.getChild(i);
			// With the schema name "OBX", text such as "OBX|1" matches.
			if(name.startsWith(seg.getName())){ //header length is 3
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This assumes the text has at least three characters, which the choice check above makes sure
	 * of for three-letter names.
	 */
	private String getSegmentName(String segment){
		String header = segment.substring(0, 3);
		return header;
	}
	
	/**
	 * This method takes the String value for a particular segment and perform 
	 * atomic validation by comparing it with the schema definition
	 * @param parent
	 * @param parentHolder
	 * @param Segment
	 * @throws Exception
	 */	
	private void parseFields(Schema parent, HL7ComplexDataHolder parentHolder, String Segment) throws Exception{

		// fldCount is the schema child index of the next field. It stays -1 until the segment-name
		// token is skipped, and that skip makes the first data field index 0.
		HL7Segment segSchema = (HL7Segment)parent;
		int fldCount = -1;
		// For MSH the index starts at 0, because MSH-1 is the delimiter character and never
		// appears as a token, so the first token after the name maps to child 1.
		if(parent.getName().equals("MSH")){
			fldCount = 0;
			HL7Field fldSchema = (HL7Field)segSchema.getChild(0);
			
			HL7ComplexDataHolder fldDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(fldSchema);
			// The value of MSH-1 is filled from the parsed field delimiter rather than read from
			// the text.
			fldDH.setValue(fldDelim);
			parentHolder.addDataHolder(fldDH);
		}
		
		HL7ComplexDataHolder fldDH = null;
		HL7ComplexDataHolder parentDH = parentHolder;
		String segment = Segment;
		boolean continueLoop = true;
		int totalFields = segSchema.getChildCount();
		// Stops at the last schema field or when no field delimiter remains; extra fields were
		// already rejected by the count check in the segment walk.
		while (continueLoop && fldCount < totalFields){ //while there are items in the segment
			Token field = getToken(segment,fldDelim);
			
			// The name token is skipped and fldCount moves from -1 to 0, or from 0 to 1 for MSH.
			if(parent.getName().equals(field.getContent())){//skip the segment name
				int ndx = segment.indexOf(fldDelim); //move to next field value
				if(ndx==-1){ 
					continueLoop = false;
					continue; 
				}
				int index = ndx + fldDelim.length();
				segment = segment.substring(index);
				fldCount++;
				continue;
			}
			// This is reached only when the first token is not the exact segment name, e.g.
			// "PIDX|a" for schema PID, and then no fields are parsed.
			if(fldCount == -1){
				return;
			}
			
			// A repetition delimiter in the field text means either the MSH-2 encoding characters
			// or a repeated field.
			if(field.getContent().indexOf(reptDelim)!=-1){
				// fldCount 1 in MSH is MSH-2, whose text contains the repetition delimiter itself,
				// so it is not treated as a repeat.
				if(parent.getName().equals("MSH") && fldCount==1){
					HL7Field fldSchema = (HL7Field)segSchema.getChild(1);
					fldDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(fldSchema);
					// Rebuilt from the parsed delimiters in standard order, e.g. "^~\&".
					fldDH.setValue(compDelim + reptDelim + escapeChar+subCompDelim);
					parentDH.addDataHolder(fldDH);
					int ndx = segment.indexOf(fldDelim); //move to next field value
					if(ndx==-1){ 
						continueLoop = false;
						continue; 
					}
					int index = ndx + fldDelim.length();
					segment = segment.substring(index);
					fldCount++;
					continue;
				}
				else{
					// A field whose schema does not allow repeats gives error 100 on the first
					// repetition delimiter.
					HL7Field fldSchema = (HL7Field)segSchema.getChild(fldCount);
					if(!fldSchema.isRepeatable()){
						HL7ErrorLocation hell = new HL7ErrorLocation(); 
						hell.setSegmentSequence(lineNumber+"");
						hell.setSegmentId(parent.getName());
						hell.setFieldPosition(fldSchema.getSequence()+"");
						throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment. "+ parent.getName() +"," +" Invalid Field. " + fldSchema.toString() + ", Cannot repeat.", hell);
					}
					

					// Each repetition gets its own holder under the segment holder, so this loop
					// adds no holder for the field as a whole.
					processRepeatedField(parent, parentHolder, fldCount, field.getContent());
				
					int ndx = segment.indexOf(fldDelim); //move to next field value
					if(ndx==-1){ 
						continueLoop = false;
						continue; 
					}
					int index = ndx + fldDelim.length();
					segment = segment.substring(index);
					fldCount++;
					continue;
				}
			}
			// For a field that does not repeat, the checks below run in this order: component
			// count, length, emptiness, then component parsing.
			HL7Field fldSchema = (HL7Field)segSchema.getChild(fldCount);
			// The component count check is skipped for MSH field 9 in version 2.1.
			if(!version.equals("2.1") || !parent.getName().equals("MSH") || fldSchema.getSequence()!=9){
				//check composite count
				int totalComposites = fldSchema.getChildCount();
				// Same capped split as the segment field count, e.g. "a^b^c" against 2 components
				// gives 3 pieces and throws.
				int compCountFound = field.getContent().split(splitAppender + compDelim, totalComposites * 2).length;
				if(compCountFound > totalComposites){
					HL7ErrorLocation errLoc = CommonUtils.createErrorLocation(segSchema.getName(), lineNumber + "", fldSchema.getSequence() + "", null , null, null);
					throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment. "+ parent.getName() +"," +" Invalid Field. " + fldSchema.toString() + ", Expected Composite count : " + totalComposites, errLoc);
				}
			}
			
			// Length is measured on the raw field text, delimiters included.
			fldDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(fldSchema);
			
			//check length
			if(fldSchema.getMaxLength() < field.getContent().length()){
				HL7ErrorLocation hell = new HL7ErrorLocation(); 
				hell.setSegmentSequence(lineNumber+"");
				hell.setSegmentId(parent.getName());
				hell.setFieldPosition(fldSchema.getSequence()+"");
				throw new HL7ValidationException(150, "Line: " + lineNumber + "," + " Segment. "+ parent.getName() +"," +" Field Length Error for Field. " + fldSchema.toString() + "," +" Max Length Expected : " + fldSchema.getMaxLength() + ", Found : " + field.getContent().length(), hell);
			}
			//if field is empty and field is not optional
			if(!fldSchema.isOptional() && (field.getContent() == null || field.getContent().equals("") )){
				HL7ErrorLocation hell = new HL7ErrorLocation(); 
				hell.setSegmentSequence(lineNumber+"");
				hell.setSegmentId(parent.getName());
				hell.setFieldPosition(fldSchema.getSequence()+"");
				throw new HL7ValidationException(101, "Line: " + lineNumber + "," +" Segment. "+ parent.getName() +"," +" Required Field Missing : " + fldSchema.toString(), hell);
			}
			// The field holder keeps the raw text, and its component holders are added by
			// parseComposites.
			fldDH.setValue(field.getContent());
			parentDH.addDataHolder(fldDH);
			try{
				//check composite here
				boolean hasData = parseComposites(segSchema.getName(), fldSchema,fldDH,field.getContent());
				// A required field that has only delimiters, such as "^^", passes the empty check
				// above but has no data, so it is reported here.
				if(!hasData && !fldSchema.isOptional()){
				HL7ErrorLocation hell = new HL7ErrorLocation(); 
				hell.setSegmentSequence(lineNumber+"");
				hell.setSegmentId(segSchema.getName());
				hell.setFieldPosition(fldSchema.getSequence()+"");
				throw new HL7ValidationException(101, "Line: " + lineNumber + "," +" Segment. "+ parent.getName() +"," +" Required Field Missing : " + fldSchema.toString(), hell);
				}
			}catch(HL7ValidationException he){
				// Errors raised lower down carry only component details, so the segment, field and
				// line are filled in here before rethrowing.
				HL7ErrorLocation hell = he.getErrorLocation();
				if (hell != null){
					hell.setSegmentId(segSchema.getName() + "");
					hell.setFieldPosition(fldSchema.getSequence() + "");
					hell.setSegmentSequence(lineNumber+"");
				}
				throw he;
			}
			
			int ndx = segment.indexOf(fldDelim); //move to next field value
			if(ndx==-1){ 
				continueLoop = false;
				continue; 
			}
			int index = ndx + fldDelim.length();
			segment = segment.substring(index);
			fldCount++;
		}
	}

	/**
	 * This method takes care of the repeating field validation and processing
	 * @param parent
	 * @param parentHolder
	 * @param fieldCount
	 * @param Field
	 * @throws Exception
	 */
	
	private void processRepeatedField(Schema parent, HL7ComplexDataHolder parentHolder, int fieldCount, String Field) throws Exception{
		// Splits one field's text on the repetition delimiter and checks every piece against the
		// same field schema, e.g. "A~B~C" gives three holders "A", "B" and "C".
		HL7Segment segSchema = (HL7Segment)parent;
		HL7ComplexDataHolder parentDH = parentHolder;
		String field = Field;
		boolean continueLoop = true;
		int repCount = 0;
		// repCount is 1-based and goes into error locations as the field repetition.
		while(continueLoop){
			repCount++;
			Token repeatToken = getToken(field,reptDelim);
			
			// Every repetition uses the same schema child, because fieldCount does not change in
			// this loop.
			HL7Field fldSchema = (HL7Field)segSchema.getChild(fieldCount);
			
			HL7ComplexDataHolder fldDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(fldSchema);
			
			//check length
			if(fldSchema.getMaxLength() < repeatToken.getContent().length()){
				HL7ErrorLocation hell = new HL7ErrorLocation(); 
				hell.setSegmentSequence(lineNumber+"");
				hell.setSegmentId(parent.getName());
				// The position here is fieldCount + 1, the 1-based index of the schema child,
				// rather than the schema sequence used in parseFields.
				hell.setFieldPosition((fieldCount + 1) + "");
				hell.setFieldRepetition(repCount + "");
				throw new HL7ValidationException(150, "Line: " + lineNumber + "," +" Segment. "+ parent.getName() +"," +" Field Length Error for Field. " + fldSchema.toString() + "," +" Max Length Expected : " + fldSchema.getMaxLength() + ", Found : " + repeatToken.getContent().length(), hell);
			}
			
			//if field is empty and field is not optional
			if(!fldSchema.isOptional() && (repeatToken.getContent() == null || repeatToken.getContent().equals("") ) ){
				HL7ErrorLocation hell = new HL7ErrorLocation(); 
				hell.setSegmentSequence(lineNumber+"");
				hell.setSegmentId(parent.getName());
				hell.setFieldPosition((fieldCount + 1) + "");
				hell.setFieldRepetition(repCount + "");
				throw new HL7ValidationException(101, "Line: " + lineNumber + "," +" Segment. "+ parent.getName() +"," + " Required Field Missing : " + fldSchema.toString(), hell);
			}
			// The repetition holder goes straight under the segment holder, next to the holders of
			// the segment's other fields.
			fldDH.setValue(repeatToken.getContent());
	    	parentDH.addDataHolder(fldDH);
	    	
	    	try{
	    		//check composite here
	    		boolean hasData = parseComposites(segSchema.getName(), fldSchema,fldDH,repeatToken.getContent());
	    		if(!hasData && !fldSchema.isOptional()){
		    		HL7ErrorLocation hell = new HL7ErrorLocation(); 
		    		hell.setFieldPosition((fieldCount+1) + "");
		    		hell.setFieldRepetition(repCount + "");
	    			throw new HL7ValidationException(101, "Line: " + lineNumber + "," +" Segment. "+ parent.getName() +"," + " Required Field Missing : " + fldSchema.toString(), hell);
	    		}
	    	}catch(HL7ValidationException he){
	    		// The error location is filled in with segment, line and field position before
	    		// rethrowing.
	    		HL7ErrorLocation hell = he.getErrorLocation();
	    		hell.setSegmentId(parent.getName() + "");
	    		hell.setSegmentSequence(lineNumber+"");
	    		hell.setFieldPosition((fieldCount+1) + "");
	    		throw he;
	    	}
			
			// Stops after the piece that has no repetition delimiter after it.
			int ndx = field.indexOf(reptDelim); //move to next field value
			if(ndx==-1){ 
				continueLoop = false;
				continue; 
			}
			int index = ndx + reptDelim.length();
			field = field.substring(index);			
		}
	}
	
	/**
	 * This method completes the validation for a field by validating all its composites
	 * @param parent
	 * @param parentHolder
	 * @param Field
	 * @throws Exception
	 */
	private boolean parseComposites(String segmentName, Schema parent, HL7ComplexDataHolder parentHolder, String Field) throws Exception{
		HL7Field fldSchema = (HL7Field)parent;
		HL7ComplexDataHolder parentDH = parentHolder;
		
		String field = Field;
		int compCount = 0;
		boolean hasData = false;
		
		// A field with no component delimiter is handled in the else branch as a single first
		// component.
		if(field.indexOf(compDelim)!=-1){
			Token composite = null;
			HL7Composite compSchema = null;
			boolean continueLoop = true;
			int totalComposites = fldSchema.getChildCount();
			while (continueLoop && (compCount < totalComposites)){
				// For a field schema with one component, the whole field text, delimiters
				// included, becomes that component.
				if(fldSchema.getChildCount() == 1){
					composite = new Token();
					composite.setContent(field); //special case
					composite.setType("COMPOSITE");
				}
				else
					composite = getToken(field,compDelim);
				// compCount follows both the schema child index and the 1-based component number
				// (compCount + 1) used in errors.
				compSchema = (HL7Composite)fldSchema.getChild(compCount);				
				
				// Sub-component count is checked before any table lookup or holder is made.
				checkSubCompositeCount(composite.getContent(), compSchema, parent.getSequence(), compCount + 1, fldSchema.toString(), segmentName);
							
				// Any component with non-blank text makes the field count as having data.
				if(composite.getContent() != null && composite.getContent().trim().length() != 0){
					hasData |= true;
					// MSH-9 is exempt because its type and event were already checked against
					// their own tables in buildMessageObject.
					if(!segmentName.equals("MSH") || fldSchema.getSequence() != 9){
						//check code table values
						String code = compSchema.getTableCode();
						// The component's own table code wins, and the field's code is used only
						// when the component has none.
						if(code == null)
							code = fldSchema.getTableCode();					
						checkCodeTableValue(code, composite.getContent(), compCount+1, -1, segmentName, fldSchema.getName());
                    }
				}			
				
				HL7ComplexDataHolder compDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(compSchema);
				
				// A required component that is empty, e.g. the middle one in "a^^c", gives error
				// 101.
				if(!compSchema.isOptional() && (composite.getContent() == null || composite.getContent().equals("") ) ){
					HL7ErrorLocation hell = new HL7ErrorLocation(); 
					hell.setFieldPosition(parent.getSequence() + "");
					hell.setComponentNumber((compCount+1) + "");
					throw new HL7ValidationException(101, "Line: " + lineNumber + "," +" Segment. "+ segmentName +"," + " Field. " + fldSchema.toString() + "," + " Required Composite Missing : " + compSchema.getName(), hell);
				}				
				compDH.setValue(composite.getContent());		
				parentDH.addDataHolder(compDH);
				
				// Sub-components are parsed only when the component schema defines them, and their
				// data also counts toward hasData.
				if(compSchema.getChildCount()>0){ //has sub components
					hasData |= parseSubComposites(compSchema, compDH, composite.getContent(), compCount + 1, fldSchema.toString()); 
				}
				// Stops after the last component, or when the schema's component count is reached.
				int ndx = field.indexOf(compDelim);  //move to next field value
				if(ndx==-1){ 
					continueLoop = false;
					continue; 
				}
				int index = ndx + compDelim.length();
				field = field.substring(index);
				compCount++;
			}
		}
		else{
			// With no component delimiter, the whole field is component 1 and goes through the
			// same count, table and sub-component steps.
			HL7Composite compSchema = (HL7Composite)fldSchema.getChild(compCount);
			
			checkSubCompositeCount(Field, compSchema, parent.getSequence(), compCount + 1, fldSchema.toString(), segmentName);
			
			HL7ComplexDataHolder compDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(compSchema);			
			// Blank text leaves hasData false, so the caller can report a required field as
			// missing.
			if(Field != null && Field.trim().length() != 0){
				hasData = true;
				if(!segmentName.equals("MSH") || fldSchema.getSequence() != 9){
					//check code table values
					String code = compSchema.getTableCode();
					if(code == null)
						code = fldSchema.getTableCode();					
					checkCodeTableValue(code, Field, compCount+1, -1, segmentName, fldSchema.getName());
				}											
			}	
			// field and Field hold the same text here, because nothing has been cut from it in
			// this branch.
			compDH.setValue(field);
			parentDH.addDataHolder(compDH);
			if(compSchema.getChildCount()>0){ //has sub components
				hasData |= parseSubComposites(compSchema, compDH, field, compCount + 1, fldSchema.toString());
			}
		}
		return hasData;
	}
	
	/**
	 * If the component schema defines sub-components, the text may hold at most that many
	 * sub-component pieces. If it defines none, any sub-component delimiter gives error 100.
	 */
	private final void checkSubCompositeCount(String value, HL7Composite compSchema, int parentSequence, int compNumber, String fieldName, String segmentName) throws HL7ValidationException{
		//check sub component count of component here
		int totalSubComposites = compSchema.getChildCount();
		if(totalSubComposites != 0){
			// Capped split as for fields, e.g. "a&b&c" against 2 sub-components gives 3 pieces and
			// throws.
			int compCountFound = value.split(splitAppender + subCompDelim, totalSubComposites * 2).length;
			if(compCountFound > totalSubComposites){
				HL7ErrorLocation errLoc = new HL7ErrorLocation();
				errLoc.setFieldPosition(parentSequence + "");
				errLoc.setComponentNumber(compNumber + "");
				throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment. "+ segmentName +"," +" Field. " + fieldName + "," +" Invalid Composite. " + compSchema.getName() + ", Expected Sub-Composite count : " + totalSubComposites, errLoc);
			}
		}
		else{
			// A component with no sub-components in its schema may not contain the sub-component
			// delimiter at all.
			if(value.indexOf(subCompDelim) != -1){
				HL7ErrorLocation errLoc = new HL7ErrorLocation();
				errLoc.setFieldPosition(parentSequence + "");
				errLoc.setComponentNumber(compNumber + "");
				throw new HL7ValidationException(100, "Line: " + lineNumber + "," +" Segment. "+ segmentName +"," +" Field. " + fieldName + "," +" Invalid Composite. " + compSchema.getName() + ", Expected Sub-Composite count : 0", errLoc);
			}
		}
	}
	
	/**
	 * subCompPosition is -1 for component values; any other value is written into the error
	 * location and message.
	 */
	private void checkCodeTableValue(String code, String value, int compPosition, int subCompPosition, String segmentName, String fieldName) throws HL7ValidationException{
        // A null code, or the code "0000" after trimming, skips the lookup.
        if(code != null && !code.trim().equals("0000")){
        	HL7CodeTable table = (HL7CodeTable)codeMap.get(code);
            if(table == null){
            	HL7ErrorLocation hell = new HL7ErrorLocation();
            	hell.setComponentNumber(compPosition + "");
            	if(subCompPosition != -1){
            		hell.setSubComponentNumber(subCompPosition + "");
            	}
            	throw new HL7ValidationException(207, "Application internal error. Cannot find CodeTable for code: " + code, hell);
            }
            
            // Value lookup is exact, through the table's containsCode; a miss gives error 103.
            if(!table.containsCode(value)){
            	HL7ErrorLocation hell = new HL7ErrorLocation();
            	hell.setComponentNumber(compPosition + "");
        		// Sub-component misses put the sub-component number into the message.
        		if(subCompPosition != -1){
        			hell.setSubComponentNumber(subCompPosition + "");
        			throw new HL7ValidationException(103, "Line: " + lineNumber + "," +" Segment. "+ segmentName +"," +" Field. " + fieldName + "," +" Component. " + compPosition + "," +" SubComponent. " + subCompPosition + "," +" Table value not found.", hell);
        		}
            	throw new HL7ValidationException(103, "Line: " + lineNumber + "," +" Segment. "+ segmentName +"," +" Field. " + fieldName + "," +" Component. " + compPosition + "," +" Table value not found.", hell);
            }
        }
    }
	
	
	/**
	 * This method completes the validation for a composite by validating all its sub-composites
	 * @param parent
	 * @param parentHolder
	 * @param Composite
	 * @param compositeIndex
	 * @throws Exception
	 */
	private boolean parseSubComposites(Schema parent, HL7ComplexDataHolder parentHolder, String Composite, int compositeIndex, String fieldName) throws Exception{
		// compCount is the 0-based sub-component index, and compCount + 1 is passed as the 1-based
		// position.
		HL7Composite compSchema = (HL7Composite)parent;
		HL7ComplexDataHolder parentDH = parentHolder;
		int compCount = 0;
		boolean hasData = false;
		HL7Composite scompSchema;
		HL7ComplexDataHolder compDH;
		
		Token subComposite = null;
		boolean continueLoop = true;
		int totalSubCompCount = compSchema.getChildCount();
		// Without a sub-component delimiter, the else branch stores the whole text as the first
		// sub-component.
		if(Composite.indexOf(subCompDelim) != -1){
			while (continueLoop && compCount<=totalSubCompCount){
				// The schema child is fetched before the token; checkSubCompositeCount has already
				// made sure the pieces do not outnumber the schema children.
				scompSchema = (HL7Composite)compSchema.getChild(compCount);
				subComposite = getToken(Composite,subCompDelim);
				
				//Check code table value here
				if(subComposite.getContent() != null && subComposite.getContent().trim().length() != 0){
					hasData |= true;
					// Sub-components use only their own table code, with no fallback to the
					// component's.
					String code = scompSchema.getTableCode();
					if(code != null){
						checkCodeTableValue(code, subComposite.getContent(), compositeIndex, compCount+1, compSchema.getName(), fieldName);
					}
				}
				
				// Each sub-component holder is added under the component holder passed in by
				// parseComposites.
				compDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(scompSchema);
				compDH.setValue(subComposite.getContent());		
				parentDH.addDataHolder(compDH);
				
				int ndx = Composite.indexOf(subCompDelim); //move to next subcomponent value
				if(ndx==-1){ 
					continueLoop = false;
					continue; 
				}
				int index = ndx + subCompDelim.length();
				Composite = Composite.substring(index);
				compCount++;
			}
		}
		else{
			// No table check is made here, and hasData stays false; the caller's check on the
			// component text decides whether it has data.
			scompSchema = (HL7Composite)compSchema.getChild(compCount);
			compDH = (HL7ComplexDataHolder)HL7BuilderHelper.buildValueObject(scompSchema);
			compDH.setValue(Composite);
			parentDH.addDataHolder(compDH);
		}
		
		// True only if some sub-component piece had non-blank text.
		return hasData;
	}
	
	/**
	 * Gets a tokenizable value from a String separated by delimiter.
	 * @param value
	 * @param sep
	 * @return
	 */
	private Token getToken(String value, String sep){
		// The token type is chosen by comparing the separator with the delimiters in a fixed
		// order; the repetition delimiter also yields "FIELD".
		Token token = new Token();
		if(sep.equals(segmentDelim))
			token.setType("SEGMENT");
		else if(sep.equals(fldDelim))
			token.setType("FIELD");
		else if(sep.equals(reptDelim))
			token.setType("FIELD");
		else if(sep.equals(compDelim))
			token.setType("COMPOSITE");
		else if(sep.equals(subCompDelim))
			token.setType("SUB-COMPOSITE");
			
		
		// The content is the text before the first separator, or the whole value when there is
		// none, e.g. "a|b|c" on "|" gives "a" and "abc" gives "abc".
		int index = value.indexOf(sep);
		if(index != -1){
			String tokenValue = value.substring(0,index);
			token.setContent(tokenValue);			
		}
		else{ //token is the value itself
			token.setContent(value);
		}
		return token;
	}
		
}
