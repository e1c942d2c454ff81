/*
 * Pulls sequence numbers from HL7 messages: the sequence number from the MSH segment and the
 * expected one from the MSA segment. The isValid checks call these getters and turn any exception
 * into false.
 */
package com.altevio.component.hl7.llpcomponent.util;

import com.altevio.component.core.ValidationException;
import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.util.CommonUtils;

public class SNPUtil {
	private static final String MISSING_SN_ERR = "Missing sequence number in the message ";	
	private static final String MISSING_ESN_ERR = "Missing expected sequence number in the message ";	
	
	/**
	 * returns Sequence number in MSH segment
	 * @param message
	 * @return
	 * @throws ValidationException
	 * @throws MessageComponentException
	 */
	public static int getSeqNumber(String message) throws ValidationException, MessageComponentException {
		String[] tokens = CommonUtils.splitMSH(message);
		// Token index 12 holds the sequence number, so at least 13 tokens and a non-blank value
		// are needed; a non-numeric value throws NumberFormatException.
		if (tokens.length >= 13 && tokens[12].trim().length() != 0) {
			return Integer.parseInt(tokens[12]);
		} else {
			throw new MessageComponentException(MISSING_SN_ERR);
		}
	}
	
	/**
	 * 
	 * @param msg
	 * @return
	 * @throws ValidationException
	 */
	public static boolean isACKmsg(String msg) throws ValidationException	{
		String _segmentMSA = CommonUtils.getMSA(msg);
				
		// A segment shorter than three characters throws from substring, which isValidSNPAck
		// reports as false.
		if(!_segmentMSA.substring(0, 3).equals("MSA")) 		
			return false;
		else
			return true;
	}
	
	public static int getESN(String message) throws ValidationException, MessageComponentException {
		String[] tokens =  null;
		
		String _segmentMSA =  CommonUtils.getMSA(message);	
		
		tokens = CommonUtils.splitField(_segmentMSA);
		// Field index 4 carries the expected sequence number, so five fields are required.
		if (tokens.length < 5) {
			throw new MessageComponentException(MISSING_ESN_ERR);
		} else {			
			return Integer.parseInt(tokens[4]);
			
		}
	}
	
	/**
	 * 
	 * @param msg
	 * @return
	 */
	
	public static boolean isValidSNPMsg(String msg)	
	{
		try
		{
			getSeqNumber(msg);
		}
		catch(Exception e)
		{
			return false;
		}		
		
		return true;
	}
	
	public static boolean isValidSNPAck(String msg)	
	{		
		try
		{
			getSeqNumber(msg);			
						
			// A valid acknowledgement needs a sequence number in MSH, an MSA segment and an
			// expected sequence number in it.
			if(isACKmsg(msg)== false)
				return false;					
			
			getESN(msg); 					
		}
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}
}
