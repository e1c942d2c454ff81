package com.altevio.component.hl7.llpcomponent.core;

import com.altevio.component.core.ValidationException;
import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.data.Message;
import com.altevio.component.hl7.llpcomponent.util.LLPCommonUtils;
import com.altevio.component.hl7.llpcomponent.util.SNPUtil;
import com.altevio.component.hl7.util.CommonUtils;
import com.altevio.component.util.MessageCache;
import com.altevio.component.util.MessageCacheFactory;
import com.altevio.cosmos.component.util.ErrorCode;

import java.util.HashMap;

/**
 * 
 * <p>This class is used to implement SNP related functions</p>
 * <p>It increments the sequence number, creates new snp messages and calls methods in SNPUtil to do the processing</p>
 * 
 */
public class SNPSender {
    /**
     * Reference to the MessageCache Object
     */
    private MessageCache cache;

	/**
	 * Seed for the sequence number for SNP messages
	 */
	private int sequenceNumber;
	
	/**
	 * session handle with which this component was initialized
	 */
	private String sessionHandle;
	
	
	/**
	 * Constructor to intialize the sequence number to -1
	 * @param cacheType
     * @param sessionHandle     
	 * @throws MessageComponentException
	 */
	public SNPSender(String cacheType,String sessionHandle) throws MessageComponentException{
		
		// -1 means no acknowledgement has been processed yet; actOnAck moves it to 1 on the first
		// matching ack whose ESN is -1.
		sequenceNumber = -1;
		this.sessionHandle = sessionHandle;
		this.cache = MessageCacheFactory.getInstance().getMessageCache(cacheType);
		
	}
	
	/**
	 * method to get the ack and reconstruct and rewrite messages if necessary
	 * @param msg
     * @throws ValidationException
	 * @throws MessageComponentException 
	 */
	public void actOnAck(String msg) throws ValidationException, MessageComponentException{
	       
	    // Both numbers are parsed from the same acknowledgement; their relation decides whether
	    // the link advances, rewrites or freezes.
	    int receivedSN = SNPUtil.getSeqNumber(msg);
        int receivedESN = SNPUtil.getESN(msg);
		
	    // Matching SN and ESN means the peer accepted the message, so the ack is published before
	    // the counter moves on.
	    if(receivedSN == receivedESN)
	    {
	        // Published first so a thread polling getStdAck for this message key sees the ack.
	        pushToCacheWriteRefMQ(msg);
	        // On the first exchange both sides start at -1; jumping to 0 here makes the increment
	        // below yield 1 rather than 0.
	        if(receivedESN == -1 && this.sequenceNumber == -1)
	        {
	                this.sequenceNumber = 0;
	        }
	        
	        this.sequenceNumber++;
	        // Wraps after 2000000000, so the number never reaches Integer overflow; the next
	        // matching ack with ESN -1 restarts the count at 1.
	        if(this.sequenceNumber == 2000000001)
	        {
	            this.sequenceNumber = -1;
	        }
	    }
	    else if((receivedSN + 1) == receivedESN)
	    {
	        this.sequenceNumber++;
	        writeMessage(msg);
	    }
	    else
	    {
	        // Any other pair is logged as a sequence error; the counter is left unchanged.
	        LLPCommonUtils.logError(this.sessionHandle,ErrorCode.ERR_WRITERR,"WRONG SEQUENCE -- FREEZING THE LINK" + msg,null);
	    }
	}
	
	/**
	 * pushes the received message to CACHE_WRITE_REF_MQ so that getStdAck will not lock infinetly
	 * @param msg
	 * @throws MessageComponentException
	 * @throws ValidationException
	 */
	private void pushToCacheWriteRefMQ(String msg) throws MessageComponentException, ValidationException {
	    
	    // Assumes the cache already holds this entry; TCPServer creates it under the same key at
	    // construction.
	    Message _msg = (Message)cache.get(LLPCommonUtils.CACHE_WRITE_REF_MQ_KEY);
	    HashMap cacheWriteRefMQ = (HashMap)_msg.getCachedObject();
	    cacheWriteRefMQ.put(CommonUtils.getRequestMessageKey(msg), msg);           
	}

	/**
	 * Placeholder for rewriting a message; currently only prints a notice
	 * @param msg
	 */
	private void writeMessage(String msg) {
	    System.out.println("re writing");
	    
	}

    /**
	 * method to create the snp message for sending - constructs the message
	 * @param msg
     * @throws MessageComponentException
	 * @return the message with the sequence number in the MSH segment
     */
    public String createSNPMessage(String msg) throws MessageComponentException
    {
        StringBuffer snpMessage = new StringBuffer();

        try {
            String messageMSH = CommonUtils.getMSH(msg);
            char[] delimTokens = CommonUtils.getDelimiters(messageMSH);
            String _fieldDelim = String.valueOf(delimTokens[0]);

            String[] mshTokens = CommonUtils.splitMSH(msg);
            String segDelim = CommonUtils.getSegmentDelimiter(msg);

            String[] tokens = CommonUtils.splitSegments(msg, segDelim);

            for (int i = 0; i < mshTokens.length; i++) {

                // MSH field index 12 carries the sequence number; the current counter replaces
                // whatever value was there.
                if (i == 12) {
                    snpMessage.append(String.valueOf(this.sequenceNumber));
                } else {
                    snpMessage.append(mshTokens[i]);
                }

                // No field delimiter after the last token or after a token equal to the segment
                // delimiter, so no trailing separator appears.
                if(!mshTokens[i].trim().equalsIgnoreCase(segDelim) && i != mshTokens.length -1)
                {
                    snpMessage.append(_fieldDelim);                
                }
            }

            // With only 12 MSH tokens there is no index 12 to replace, so the number is appended
            // as a new field between delimiters.
            if(mshTokens.length == 12)
            {
                //required for generating the SNP message from a message without sequence number 
                snpMessage.append(_fieldDelim);
                snpMessage.append(String.valueOf(this.sequenceNumber));
                snpMessage.append(_fieldDelim);
            }	    	

            snpMessage.append(segDelim);
            
            // Starts at 1 because segment 0 is the MSH just rebuilt above; each later segment is
            // copied unchanged with its terminator.
            for(int j = 1; j < tokens.length; j++) {
                snpMessage.append(tokens[j]);
                snpMessage.append(segDelim);
            }
        } catch (ValidationException ve) {
            // Wrapped so callers only handle MessageComponentException.
            throw new MessageComponentException(ve);
        }
        return snpMessage.toString();
    }
    
}
