/*
 * Tracks the receiver side of the sequence number protocol for one session and builds an accept or
 * reject acknowledgement for each incoming message. getACK moves between the "NONE" and "ESN>=1"
 * states and updates the expected number that createSNPAck writes into the reply, so calls must
 * follow arrival order.
 */
package com.altevio.component.hl7.llpcomponent.core;

import com.altevio.component.core.VerticalException;
import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.acknowledgement.GeneralMessageAcknowledgement;
import com.altevio.component.hl7.llpcomponent.util.LLPCommonUtils;
import com.altevio.component.hl7.llpcomponent.util.SNPUtil;
import com.altevio.cosmos.component.util.ErrorCode;

public class SNPReceiver {
	
	/**
	 * -1 means no expected number is set yet.
	 */
	private int expSeqNumber = -1;
	private String sessionHandle;
	private String esnState = "NONE";
	
	private static final String APP_REJECT = "AR";
	private static final String APP_ACCEPT = "AA";
	
	public SNPReceiver(String sessionHandle){
		this.sessionHandle = sessionHandle;
	}
	
	public String getACK(String msg) 
	throws VerticalException, MessageComponentException {
		
		String ackMessage = null;
		int incomingSN = SNPUtil.getSeqNumber(msg); 
		
		//sequence numbers below -1 are rejected
		if(incomingSN < -1){
			return(createSNPAck(msg, APP_REJECT));
		}else{
			if (esnState.equals("NONE")){
				// Zero or -1 keep the NONE state; the increment below makes expSeqNumber 0, but
				// the next call here resets it.
				if(incomingSN <=0){
					expSeqNumber = -1;
					ackMessage = createSNPAck(msg, APP_ACCEPT);
				}else{
					//first positive sequence number sets the expected one
					expSeqNumber = incomingSN;
					esnState = "ESN>=1";
					ackMessage = createSNPAck(msg, APP_ACCEPT);
				} 
			}else{
				if (esnState.equals("ESN>=1")){				
					if (incomingSN == -1){ //sequence number -1 returns to the initial state
						expSeqNumber = -1;
						esnState = "NONE";
						ackMessage = createSNPAck(msg, APP_ACCEPT);
					}else if (incomingSN == 0){
						esnState = "ESN>=1";
						ackMessage = createSNPAck(msg, APP_ACCEPT);
					}else{
						esnState = "ESN>=1";
						// With expSeqNumber 7, an incoming 8 is rejected before the increment, so
						// the reply carries 7 and 7 stays expected.
						if (expSeqNumber != incomingSN)
							return (createSNPAck(msg, APP_REJECT));
						else
							ackMessage = createSNPAck(msg, APP_ACCEPT);
					}
				}else{ //unexpected states
					LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_READERR, 
							"Error receiving message over SNP", null);
				}
			}
			// The ack is already built, so it carries the pre-increment value: from NONE, incoming
			// 5 is acked with 5 and 6 becomes expected.
			expSeqNumber ++;
			return ackMessage;			
		}		
	}
	private String createSNPAck(String msg, String ackCode)
	throws VerticalException {
		
		GeneralMessageAcknowledgement ackMsg = new GeneralMessageAcknowledgement();
		ackMsg.setAckCode(ackCode);
		ackMsg.setExpectedSequenceNum(String.valueOf(expSeqNumber));
	   ackMsg.setNewMessageCntrlId(LLPCommonUtils.getNewMsgControlId(msg));
		return (ackMsg.generateApplicationACK(msg));
	}
}
