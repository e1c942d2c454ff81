package com.altevio.component.hl7.basicValidator.core;

import com.altevio.component.core.ValidationException;
import com.altevio.component.hl7.core.HL7ErrorLocation;
import com.altevio.component.hl7.core.HL7ValidationException;
import com.altevio.component.hl7.util.CommonUtils;

/**
 * Check the syntax of HL7 message
 *
 */
public class SyntaxChecker {
	private String msg;
	private String header;
	private String[] fields;
	private char fldDelim,compDelim,subCompDelim,reptDelim;
	private String segmentDelim;

	/**
	 * Finds the delimiters in the header line
	 */
	public void setAllDelim() throws ValidationException {
		this.segmentDelim=CommonUtils.getSegmentDelimiter(msg);
		String mshData = CommonUtils.getMSH(msg, segmentDelim);
		this.header=mshData;

		char[] delims=CommonUtils.getDelimiters(mshData);
		this.fldDelim=delims[0];
		this.compDelim=delims[1];
		this.reptDelim=delims[2];
		// Index 3 of the delimiter array is not read here.
		this.subCompDelim=delims[4];
	}

	/**
         * sets fields from  hl7 header
	 * @param msg where field name should be set
         */
	public void setFields(String msg){
		// The backslash makes a regex metacharacter such as '|' match literally.
		fields = msg.split("\\"+fldDelim);
	}
	
	/**
	 * sets message object to the field for validation 
	 */
	public void setMsg(String msg){
		this.msg=msg;
	}
	
	private void setHeader(String msg){
	
	}
	/**
	 * check the syntax
	 * @param msg message
	 * @throws ValidationException if a segment name contains an encoding character
	 *         or a segment name is not followed by the field delimiter
	 */		
	public void chkSyntax(String msg) throws ValidationException{
		// Replaces any message set earlier and recomputes every delimiter on each call.
		this.setMsg(msg);
		this.setAllDelim();	
		String[] segments=msg.split(segmentDelim);
		for(int i=0;i<segments.length;i++){
			// The first three characters (all of a shorter segment) are taken as the segment name,
			// and the fourth must be the field delimiter.
			String segmentName=segments[i].substring(0,Math.min(3,segments[i].length()));
			if(segmentName.indexOf(compDelim) != -1 ||segmentName.indexOf(fldDelim) != -1 ||segmentName.indexOf(subCompDelim) !=-1 ||segmentName.indexOf(reptDelim) !=-1) {
				throw(new HL7ValidationException("Segment name cannot contain any of the encoding characters"));
			}
			//checking  fields fldDelim follows segment name
			try{
				char delim=segments[i].charAt(3);

				if(delim != fldDelim){
					// The segment sequence is 1-based, so the third segment reports "3", at
					// position 1.
					HL7ErrorLocation errLoc = CommonUtils.createErrorLocation(segmentName,i+1+"",1+"",null,null,null);
					throw(new HL7ValidationException(101, "Invalid Field Delimiter found",errLoc));
				}
			}
			catch(StringIndexOutOfBoundsException se){
				// A segment of three characters or fewer has no fourth character and ends up here.
				HL7ErrorLocation errLoc = CommonUtils.createErrorLocation(segmentName,i+1+"",1+"",null,null,null);
				throw(new HL7ValidationException(101, "Unable to find Field delimiter",errLoc));
			}
		}		
	}
}
