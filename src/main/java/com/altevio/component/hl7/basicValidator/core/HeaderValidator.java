package com.altevio.component.hl7.basicValidator.core;

import com.altevio.component.core.ValidationException;
import com.altevio.component.hl7.core.HL7ErrorLocation;
import com.altevio.component.hl7.core.HL7ValidationException;
import com.altevio.component.hl7.util.CommonUtils;

/**
 * This class validates the header, of the incoming HL7 message
 *
 */
public class HeaderValidator {
	private String header=null;
	private String msg=null;
	private String segmentDelim;
	private char FldDelim=0;
	private String version=null;
	private String[] segment=null;

	/**
	 * Finds the segment delimiter, the field delimiter and stores the header string
	 *
	 * @param msg message data
	 */
	public void setDelims(String msg) throws ValidationException 
	{
		this.segmentDelim=CommonUtils.getSegmentDelimiter(msg);
		String mshData = CommonUtils.getMSH(msg, segmentDelim);
		FldDelim=CommonUtils.getDelimiters(mshData)[0];			
		header=mshData;
	}

	/**
	  * Validates the header of the incoming message
	  * @return returns 0 if validation is successfull
	  */
   public int validate() throws ValidationException 
	{					

		// setMsg must be called first. The message must begin with exactly "MSH", so leading
		// whitespace fails with 101.
		if(!msg.startsWith("MSH"))			
		{
			HL7ErrorLocation errorLoc=CommonUtils.createErrorLocation("MSH", "1","1","1","1",null);
			throw new HL7ValidationException(101,"MSH segment is missing", errorLoc);
		}
		this.setDelims(msg);   //gets the delimiters and MSH
		// A letter or digit cannot be the field delimiter; code 150 still falls in the 100 to 199
		// commit-error range.
		if(Character.isLetterOrDigit(FldDelim))
		{				
			HL7ErrorLocation errorLoc=CommonUtils.createErrorLocation("MSH","1","1","1","1",null);
                        throw new HL7ValidationException(150,"Invalid Field Delimiter : "+FldDelim, errorLoc );
		}
		// Index 1 holds the encoding characters, reported as position 2, because MSH-1 is the
		// field delimiter itself; every position passed to check is one more than its index.
		this.segment=CommonUtils.splitField(header,FldDelim);
		// presence of the required header fields and their values
		String encChars=check(1,"2","Encoding Characters");
		// More than four encoding characters is rejected with the same code and text as a missing
		// field.
		if(encChars.length()>4){
			HL7ErrorLocation errorLoc=CommonUtils.createErrorLocation("MSH", "1", "2" , "1", "1",null);
			throw new HL7ValidationException(101,"Required field missing:  Encoding Characters", errorLoc);
		}
		version=check(11,"12","Version ID");
		// Only the exact strings "2.4" and "2.5" add the date/time requirement.
		if(version.equals("2.4")||version.equals("2.5")){   //versions 2.4 and 2.5 also require the date/time of message
			check(6,"7","Date/Time Of Message");	// field 6 will correspond to 7th position here coz of '|' delim
		}
		check(8,"9","Message Type");
		check(9,"10","Message Control ID");
		check(10,"11","Processing ID");		
		return 0;
	}

      /**
         * checks whether a particular field value present/absent
         * @params fieldIndex  fieldposition
         * @params fieldPosition position of field
	 * @params fieldName fieldname
       */
	 private final String check(int fieldIndex,String fieldPosition, String fieldName)throws HL7ValidationException {
		 try{
			 // A field past the end of the header and a blank field both raise the same 101 error
			 // at the given position; a present value is returned untrimmed.
			 String data=segment[fieldIndex];
			 if(data==null || data.trim().length()==0){
				 HL7ErrorLocation errorLoc=CommonUtils.createErrorLocation("MSH", "1", fieldPosition, "1", "1",null);
				 throw new HL7ValidationException(101, "Required field missing: "+fieldName,errorLoc);
			 }
			 return data;
		 }catch(ArrayIndexOutOfBoundsException ae){
			 HL7ErrorLocation errorLoc=CommonUtils.createErrorLocation("MSH", "1", fieldPosition, "1", "1",null);
			 throw new HL7ValidationException(101, "Required field missing: "+fieldName,errorLoc);
		 }
	 }	
	/**
         * sets message object to the field for validation
         * */

	public void setMsg(String msg) {
		this.msg=msg;
		
	}
}
