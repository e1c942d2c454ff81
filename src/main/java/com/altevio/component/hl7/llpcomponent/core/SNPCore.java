package com.altevio.component.hl7.llpcomponent.core;

import com.altevio.component.core.ValidationException;
import com.altevio.component.core.VerticalException;
import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.acknowledgement.GeneralMessageAcknowledgement;
import com.altevio.component.hl7.llpcomponent.util.LLPCommonUtils;
import com.altevio.component.hl7.util.CommonUtils;
import com.altevio.component.util.MessageCache;

import java.util.HashMap;

/**
 * This class is used to handle Sequence Number Protocol in the server/client.
 * SNP implements a sequence number generation and management scheme for synchronization of
 * messages between two communications peers (computers).
 * Interchange parties must track the sequence numbers of each sent and received message.
 * The sequence numbers are incremented by the message receiver for each message processed,
 * and returned to the message sender as the ACK response. 
 * SNP prevents message duplications and out-of-order sequenced messages.
 */
public class SNPCore {
  
  private static final String CREATE_ACCEPT = "AA";
  private static final String CREATE_REJECT = "AR";
  private static final String ESN_SN_MISMATCH_ERR = 
    "Mismatch between local Expected Sequence Number and the message "
    + " Sequence Number";
  private static final String MISSING_SN_ERR = 
    "Missing sequence number in the message ";
  private static final String MISSING_ESN_ERR =
    "Missing expected sequence number in the message ";
  
	/*This flag is set to true, if there is mismatch between Expected sequence 
	 number and sequence number.*/
  private boolean _esnSnMismatch;
  /** expected sequence number of the next incoming message*/
  private double _expectedSequenceNumber;
  /** sequence number set in outgoing messages*/
  private double _sequenceNumber;
  /** response count for the current request message */
  private double _messageResponseCount;
  private HashMap _messageQueue;
  private MessageCache _cache;
  
  /**
   * SNP component constructor
   * @param componentType Client/Server
   */
  public SNPCore(String componentType){
    if (componentType.trim().equalsIgnoreCase("Server")) {
      _expectedSequenceNumber = -1;
    } else {  //client mode
      _sequenceNumber = 0;
      _expectedSequenceNumber =-1;  //initialize expected seq no to -1
    }
  }
  
  /**
   * set expected sequence number
   * @param expectedSequenceNumber expected sequence number
   */
  public void setExpectedSequenceNumber(double expectedSequenceNumber) {
    this._expectedSequenceNumber = expectedSequenceNumber;
  }
  
  /**
   * @return expected sequence number
   */
  public double getExpectedSequenceNumber(){
    return this._expectedSequenceNumber;
  }

  /**
   * Indicates mismatched between expected number and sequence number
   * @return true or false
   */
  public boolean getEsnSnMismatch() {
    return _esnSnMismatch;
  }

  /**
   * set to true or false, if sequence number and expected number mismatch
   * @param esnSnMismatch true or false
   */
  public void setEsnSnMismatch(boolean esnSnMismatch) {
    this._esnSnMismatch = esnSnMismatch;
  }
    
  /**
   * This method is called to parse the incoming message when AppType specified 
   * for the ChannelLine is SNP and returns the appropriate ACK reply.
   * 
   * @param message incoming message
   * @return ack message
   * @throws VerticalException vertical error
   */
  public String readMessage(String message) throws VerticalException, MessageComponentException{
    String _ack = null;
    //parse the message
    if (isValidMessage(message)) {
    	_ack = getACK(message, CREATE_ACCEPT);
    	incrementESN();
    } else{
    	setEsnSnMismatch(true);
      _ack = getACK(message, CREATE_REJECT);
    }
    return _ack;
  }
  
  /**
   * Check if the sequence number received is valid. 
   * @param message String representation of the message
   * @return true if the message is valid
   */
  public boolean isValidMessage(String message) throws MessageComponentException {
    double _sequenceNumber = getSNFromMessage(message);
    //sequence number -1 represents start of transmission
   if (_sequenceNumber == -1) {
      // Building the MSH from the incoming message's tokens; the local number here is the incoming
      // one and shadows the outgoing _sequenceNumber field.
      setExpectedSequenceNumber(0);	   // readMessage counts this one, so the ESN starts from 1
      return true;
   } 
   // check if the ESN has been set
   else if (_expectedSequenceNumber == -1) {
     // The first message after a reset sets the expected number to its own number. readMessage
     // then increments it, so a first message numbered 5 leaves the expected number at 6.
     setExpectedSequenceNumber(_sequenceNumber);
     return true;
   }
   // check if received sequence number and esn number are the same.
   else if (_expectedSequenceNumber != _sequenceNumber) {
     // On a mismatch readMessage raises the mismatch flag and answers AR without incrementing, so
     // the sender must resend the number still expected.
     return false;
   } else { // readMessage counts it
     return true;
    }
  }
  
  private double getSNFromMessage(String message) 
  throws MessageComponentException {
    double _sequenceNumber = 0;
    try {
      String tokens[] = CommonUtils.splitMSH(message);
      if (tokens.length < 13 || 
          (tokens[12].trim().length() == 0)) {
        // Throws when the MSH has fewer than 13 tokens or token 12 is blank; non-numeric text
        // makes Double.parseDouble throw NumberFormatException instead.
        throw new MessageComponentException(MISSING_SN_ERR);
      } else {
        _sequenceNumber = Double.parseDouble(tokens[12]);    
      }
      return _sequenceNumber;
    } catch (ValidationException ve){
      throw new MessageComponentException(ve.getMessage());
    }
  }
  
  private double getESNFromACK(String message) 
  throws MessageComponentException {
    String tokens[] = null;
    try {
      String _segmentMSA = CommonUtils.getMSA(message);
      tokens = CommonUtils.splitField(_segmentMSA);
      if (tokens.length < 4) {
        throw new MessageComponentException (MISSING_ESN_ERR);
      } 
    } catch (ValidationException ve ) {
      throw new MessageComponentException(ve.getMessage());
    }
    return Double.parseDouble(tokens[3]);
  }
  
  /**
   * Updates the outgoing message's sequence number and returns the message back for transport on the wire
   * @param message String representation of the message
   * @return the message with an updated sequence number
   */
  public String writeMessage(String message) throws MessageComponentException {
    return setSNInMessage(message); //update the message before returning
  }
  
  /**
   * Function that increments the expected sequence number by 1
   */
  private void incrementESN() {
    _expectedSequenceNumber++;
  }
	
	/**
	 * Function that increments the sequence number by 1
	 */
	private void incrementSN() {
		_sequenceNumber++;

	}
  
  /**
   * This function is essential to the operation of SNP. It sets/updates the sequence number
   * in the message before it is sent to the receiver. The MSH segment is rebuilt with the
   * sequence number in its sequence number field, followed by the remaining segments.
   * 
   * @param message w/o sequence number
   * @return message inclusive of sequence number
   */
  private String setSNInMessage(String message) 
  throws MessageComponentException {
  
    StringBuffer _snpMessage = new StringBuffer();
    try {
      String _messageMSH = CommonUtils.getMSH(message);
      //get delimiters ( field, component, repeat )
      char[] delimTokens = CommonUtils.getDelimiters(_messageMSH); 
      String _fieldDelim = String.valueOf(delimTokens[0]);
      // Split MSH on all delimeters        
      String[] mshTokens = CommonUtils.splitMSH(message);
      String _segDelim = CommonUtils.getSegmentDelimiter(message);
      
      String[] tokens = CommonUtils.splitSegments(message, _segDelim);
      // Rebuild MSH followed by the remaining segments.
      System.out.println(mshTokens.length);
      for (int i = 0; i < mshTokens.length; i++) {
        if (i == 12)
        {
          // The number is written from a double, so a sequence number of 0 goes out as "0.0".
          _snpMessage.append(String.valueOf(_sequenceNumber));
        } else {
          System.out.println(i);
          _snpMessage.append(mshTokens[i]);
        }
          // Adds a field delimiter between tokens, but not after the last token or after a token
          // equal to the segment delimiter.
          if(!mshTokens[i].trim().equalsIgnoreCase(_segDelim) && i != mshTokens.length - 1){
            _snpMessage.append(_fieldDelim);
          }        
      }
      _snpMessage.append(_segDelim);
      
      for (int j = 0; j < tokens.length; j++) {
        // Every remaining segment is followed by the segment delimiter, so the rebuilt message
        // always ends with one.
        if (j != 0) {  //first token is MSH, already processed
          _snpMessage.append(tokens[j]);
          _snpMessage.append(_segDelim);
      }      
    }
    // The number is only advanced after the whole message has been rebuilt. A ValidationException
    // leaves it unchanged for the next attempt.
    incrementSN();
  } catch (ValidationException ve ){
    throw new MessageComponentException(ve.getMessage());
  }  
  return _snpMessage.toString();
  }
  
  /**
   * Returns the corresponding ack message based on acktype
   */
  public String getACK(String message, String ackType) 
  throws VerticalException{
    GeneralMessageAcknowledgement ack = new GeneralMessageAcknowledgement();
    //ackType = "AA" means it is accept
    if (ackType.trim().equalsIgnoreCase(CREATE_ACCEPT)) {
      ack.setAckCode(CREATE_ACCEPT);
    } 
    // If ACKType = "AR" this implies that ESN mismatch between the local mllp esn 
    // and the incoming message.
    else if (ackType.trim().equalsIgnoreCase(CREATE_REJECT)) {
      // Error text is added only when the rejection came from a sequence mismatch.
      if (_esnSnMismatch) {
        ack.setAckErrorText (ESN_SN_MISMATCH_ERR); 
      }
      ack.setAckCode(CREATE_REJECT);
      // Clearing the flag keeps a later AR that has no mismatch from carrying the mismatch text.
      setEsnSnMismatch(false);  //reset the flag after creating ack
    }
    ack.setNewMessageCntrlId(LLPCommonUtils.getNewMsgControlId(message));
    return (ack.generateApplicationACK(message));
  }  
}
