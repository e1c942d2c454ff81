/*
 * Builds complete HL7 messages from continuation fragments. putMessage passes each incoming text
 * body to a continuation object, which aggregates it, and then replaces the body with the
 * completed message's key. getMessage takes a body holding such a key and replaces it with the
 * cached complete message. Both methods set up the factory and the continuation object the first
 * time they are needed, from the Domain_Name, Message_Type and Cache_Type options, and then keep
 * sharing them. Every outcome is reported as an integer error code, with 86 meaning an incomplete
 * sequence.
 */
package com.altevio.component.hl7.messageAggregator.core;

import com.altevio.component.hl7.util.HL7MessageContinuation;
import com.altevio.component.hl7.util.HL7MessageContinuationFactory;
import com.altevio.component.util.CommonUtils;
import com.altevio.component.util.MessageContinuationAbstractFactory;
import com.altevio.cosmos.CosmosException;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.AggregatorComponentBase;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ContinuationMessageAggregator extends AggregatorComponentBase
{
	
	/**
	 * Created once, on the first put or get whose cache setup succeeds, and reused afterwards, so
	 * the cache type is read only until then.
	 */
	HL7MessageContinuation messageContinuation;
	/**
	 * Chosen from Domain_Name on the first put or get and kept afterwards, so later changes to
	 * that option are not read.
	 */
	HL7MessageContinuationFactory continuationFactory;
	/**
	 * Reassigned at the start of each put and get, and read by logException and logInfo, so those
	 * helpers depend on that assignment having run.
	 */
	Environment env=null;
	
	/**
	 * Set only by setupLogger; logError and logInfo(String) dereference it, so setupLogger must
	 * run before either is called.
	 */
	private Logger logger;
	/**
	 * The numeric value that putMessage registers under ERR_MSG_INCOMPLETE and compares its result
	 * against.
	 */
	static int ERR_MSG_INCOMPLETE=86;
	
	/**
	 * Returns the licence check result as the component's initialisation status.
	 */
	public int initialize() 
	{
		return CommonUtils.checkLicence("QAAGCONTSEG",this.getEnvironment());
	}

	
   	/**
   	 * Returns ERR_OK when aggregation yields a key, 86 when aggregation throws
   	 * NullPointerException, and ERR_WRITERR for a cache setup failure, any other aggregation
   	 * exception or a CosmosException.
   	 */
   	public int putMessage(Message message, String queue) 
   	{  
   		env= this.getEnvironment();
   		ErrorCode ec=ErrorCode.ERR_OK;
   		// Registers code 86 on every call, under the value the final check compares against.
   		ErrorCode.addErrorCode("ERR_MSG_INCOMPLETE", ERR_MSG_INCOMPLETE, "Message Aggregation incomplete");
   		try
   		{
	      	 	String  msgBody = ((TextMessage)message).getText();
	      	 	String domain= this.getEnvironment().getOption("Domain_Name");
	      	 	if(continuationFactory==null)
	      	 		continuationFactory =(HL7MessageContinuationFactory) 
			 		MessageContinuationAbstractFactory.getMessageContinuationFactory(domain); 
			
	       		String msgType= this.getEnvironment().getOption("Message_Type");
			
	       		// On a cache setup failure this resets to null, so the next put or get builds a
	       		// fresh continuation object from the current options.
	       		if(messageContinuation==null)
	       		{
	       			messageContinuation= (HL7MessageContinuation)continuationFactory.getMessageContinuation(msgType);
       			   	String cacheType=this.getEnvironment().getOption("Cache_Type");
               	   	try
			   		{
			   			messageContinuation.setCacheType(cacheType);
			   		}
			   		catch(Exception e)
			   		{
			   			ec=ErrorCode.ERR_WRITERR;
			   			logException(ec, "Message Cache Creation Problem");
			   			messageContinuation=null;
			   			return ec.getValue();
			   		}//catch
	       		}
	      	 	try
	      	 	{
	      	 		// A NullPointerException from aggregateMsg or getKey is handled below as an
	      	 		// incomplete sequence rather than as bad data, and the body is then returned
	      	 		// before it is replaced.
	      	 		String completeMsg= messageContinuation.aggregateMsg(msgBody);
			   		String key=messageContinuation.getKey(completeMsg);
			   		message.setProperty("CompletedMessageId", key);
			   		// the original message body is replaced by its key
			   		((TextMessage)	message).setText(key);
			   	}
	      	 	catch(NullPointerException ne)
	      	 	{
	      	 		// Looked up by name, which works because the code was registered earlier in
	      	 		// this same call.
	      	 		ec=ErrorCode.getByName("ERR_MSG_INCOMPLETE");
	      	 		env.setError(LogLevel.LT_ERROR, ec, true, "InComplete HL7 Message Sequence is constructed.");
	      	 		logInfo("InComplete HL7 Message Sequence is constructed.", ec);
	      	 		return ec.getValue();
	      	 	}
	      	 	catch(Exception e)
	      	 	{
			   		ec=ErrorCode.ERR_WRITERR;
			   		logException(ec, "Message contains invalid Data");
			   		return ec.getValue();
	      	 	}//catch
   		}
   		catch(CosmosException ce)  
   		{	
	   		ec=ErrorCode.ERR_WRITERR;
	   		logException(ec, ce.toString());
   		}
   		// After the catch blocks, ec is still ERR_OK only when no CosmosException was thrown; that
   		// exception leaves ERR_WRITERR as the result.
   		if(ec.getValue()==ErrorCode.ERR_OK.getValue()) 
   			logInfo("At least one  HL7 Message Sequence is completed.", ec);
   		if(ec.getValue()==ERR_MSG_INCOMPLETE)
   			logInfo("InComplete HL7 Message Sequence is constructed.", ec);
   		return ec.getValue();
   		
   	}
   		
	
	
	/**
	 * The incoming body is treated as a key returned by putMessage and is replaced with the
	 * complete message cached under it; failures return ERR_READERR.
	 */
	public int getMessage(Message message, String queue)
	{
		env= this.getEnvironment();
		ErrorCode ec=ErrorCode.ERR_OK;
		try
	   	{
	   		
	      	 TextMessage incomingMessage = (TextMessage)message;
	       	 String msgBody = incomingMessage.getText();
  		  
	   		 String domain= this.getEnvironment().getOption("Domain_Name");
	   		 if(continuationFactory==null)
	   		 	continuationFactory =(HL7MessageContinuationFactory) 
	   		 		MessageContinuationAbstractFactory.getMessageContinuationFactory(domain); 
			
	   		 String msgType= this.getEnvironment().getOption("Message_Type");
	   		 if(messageContinuation==null)
	   		 {
	   			 messageContinuation= (HL7MessageContinuation)continuationFactory.getMessageContinuation(msgType);
	   			 String cacheType=this.getEnvironment().getOption("Cache_Type");
	   			 try
	   			 {
	   				 messageContinuation.setCacheType(cacheType);
	   			 }
	   			 catch(Exception e)
	   			 {
	   				 ec=ErrorCode.ERR_WRITERR;
	   				 logException(ec, "Message Cache Creation Problem");
	   				 // Unlike putMessage, this path does not return here, so the lookup below runs
	   				 // on a null continuation and ends the call with ERR_READERR.
	   				 messageContinuation=null;
	   			 }//catch
	   		 }
	   		 String key=msgBody;  
	   		 String completedMsg;
	   		 try
	   		 {
	   			 com.altevio.component.hl7.data.Message cachedMessage=  
	   				 messageContinuation.getMessage(key);
	   			 // A null continuation object or a null cached entry raises NullPointerException
	   			 // here, and the call reports that no complete message was found.
	   			 completedMsg=(String)cachedMessage.getCachedObject();
	   		 }
	   		 catch(NullPointerException e)
	   		 {
	   			 ec=ErrorCode.ERR_READERR;
	   			 logException(ec, "No Complete HL7 Message found.");
	   			 return ec.getValue();
	   		 }
	   		 ((TextMessage)message).setText(completedMsg);
	   	}
	       	 
		catch(CosmosException ce)  
		{
			ec=ErrorCode.ERR_READERR;
			logException(ec, ce.toString());
		}
		if(ec.getValue()==ErrorCode.ERR_OK.getValue())
			logInfo("Complete HL7 Message Sequence is returned.", ec);
	   	return ec.getValue();
	}
	
	/**
	 * Uses env, so it relies on put or get having assigned it first.
	 */
	private void logException(ErrorCode errCode, String message ) 
	{
			env.logMessage(LogLevel.LT_ERROR , errCode,  message); 
	}
	
	private void logInfo(String message, ErrorCode errCode) 
   	{
			env.logMessage(LogLevel.LT_INFO , errCode, message ); 
	}
	
	/**
	 * Creates the logger once and writes its records only to cmaggr.log in the working directory,
	 * because parent handlers are turned off.
	 */
	private void setupLogger() throws IOException 
	{
		if(logger==null)
		{
			logger = Logger.getLogger(this.getClass().getName());
			logger.setUseParentHandlers(false);
			FileHandler fileHandler = new FileHandler("cmaggr.log");
			fileHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(fileHandler);
		}
	}
	
    private void logError(Exception ex)
	{
		logger.log(LogLevel.LT_ERROR,"Error ...", ex);	
	}

    private void logInfo(String info) 
	{
		logger.log(LogLevel.LT_INFO ,info);	
	}
}
