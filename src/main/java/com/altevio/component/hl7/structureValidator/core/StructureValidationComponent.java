/*
 * Checks an HL7 message's structure against schemas found under the SchemaBasePath option. execute
 * copies the source text into the target message and parses it. On success it stores the message
 * and sets the AA acknowledgement properties. On an HL7ValidationException it returns code 88, and
 * populateErrorInfo adds the AE or AR acknowledgement and the error's location.
 */
package com.altevio.component.hl7.structureValidator.core;

import com.altevio.component.hl7.core.HL7ErrorLocation;
import com.altevio.component.hl7.core.HL7ErrorSeverity;
import com.altevio.component.hl7.core.HL7ValidationException;
import com.altevio.component.hl7.util.HL7MessageParserForFF;
import com.altevio.component.util.CommonUtils;
import com.altevio.component.util.ComponentLogger;
import com.altevio.cosmos.CosmosException;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.InvokerComponentBase;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;

import java.io.File;

public class StructureValidationComponent extends InvokerComponentBase 
{
	/**
	 * Created on the first execute and then reused, while its base path is set again on every
	 * call.
	 */
	HL7MessageParserForFF hl7msp;
	Environment env=null;
	public int initialize() 
	{	
		return CommonUtils.checkLicence("QAINMSGVAL",this.getEnvironment());
	}

	
	public int execute(Message SourceMessage, Message TargetMessage) 
	{
		env= this.getEnvironment();
        String   msg;
        int retCode=ErrorCode.ERR_OK.getValue();
        
    try
    {
    	// A null source, a blank body or a missing schema folder throws here, and execute returns
    	// ERR_READERR without writing the target.
    	if(SourceMessage==null)
    		throw new CosmosException("Source Message is null");
    	msg = ((TextMessage)SourceMessage).getText();
    	
    	if(msg.trim().length()==0)
    		throw new CosmosException("Source Message empty");
    	
    	if(hl7msp==null)
    		hl7msp = new HL7MessageParserForFF();
	  
    	String filePath=env.getOption("SchemaBasePath");
    	File schemaFolder= new File(filePath);
    		
    	if(!schemaFolder.exists())
    		throw new CosmosException("Schema Base Path does not exist");
    		
    	hl7msp.setBasePath(filePath);
	   	((TextMessage)TargetMessage).setText(msg);
	   	try
	   	{
	   		hl7msp.buildMessageObject(msg);
	   		// The key returned by storeMsgValue becomes the target's OriginalMsgControlId.
	   		String msgKey= hl7msp.storeMsgValue();
		   	
    		TargetMessage.setProperty("ErrorCode",0);
    		TargetMessage.setProperty("ErrorText", "Validation Succesfull");
    		TargetMessage.setProperty("AckCode","AA");
    		TargetMessage.setProperty("OriginalMsgControlId",msgKey);	   	
		}
	   	catch(HL7ValidationException ve)
	   	{   				
		   	ve.printStackTrace();

		   	// Registers code 88 on each failure, just before looking it up by name.
		   	ErrorCode.addErrorCode("ERR_STRUCTURAL_VALIDATION",88,"Structure Validation failed");
		   	ErrorCode ec= ErrorCode.getByName("ERR_STRUCTURAL_VALIDATION");
		   	retCode= ec.getValue();  	
		   	env.setError(LogLevel.LT_ERROR, ec, true, ec.getDescription());
		   	logException(ec,"Structure Validation Failed. Reason. "+ve.getMessage());
		   	// If this throws CosmosException, the outer catch replaces the 88 result with
		   	// ERR_READERR.
		   	populateErrorInfo(ve,TargetMessage);

	   	}
	   	catch(Exception e)
	   	{
		   	e.printStackTrace();
		   	retCode= ErrorCode.ERR_WRITERR.getValue();
		   	logException(ErrorCode.ERR_WRITERR,e.getMessage());
	   
	   	}//catch
    }//try
    catch(CosmosException ce)
	{
    	ce.printStackTrace();
    	retCode= ErrorCode.ERR_READERR.getValue();
    	logException(ErrorCode.ERR_READERR,ce.getMessage());
	}
	return retCode;
	}
	
	/**
	 * Overwrites the success properties with the exception's code and text. For example, code 150
	 * gives AckCode AE, while 200 or higher gives AR.
	 */
	private void populateErrorInfo(HL7ValidationException ve,Message TargetMessage) throws CosmosException
	{
		int error=ve.getErrorCode();
    	String errorDes=ve.getMessage();
    	
    	TargetMessage.setProperty( "ErrorCode",error);
    	TargetMessage.setProperty( "ErrorText",errorDes);
    	
    	if(error<200)
    		TargetMessage.setProperty( "AckCode","AE");
    	else
    		TargetMessage.setProperty( "AckCode","AR");

    	TargetMessage.setProperty( "ErrorSeverity",String.valueOf(HL7ErrorSeverity.SEVERITY_ERROR.getSeverityChar()));
    	
    	
    	HL7ErrorLocation hell=ve.getErrorLocation();
    	// Only the non-null parts of the location become properties, so absent parts leave their
    	// properties unset.
    	if(hell!=null)
    	{
	    	if(hell.getSegmentId()!=null)
	    		TargetMessage.setProperty( "SegmentId",hell.getSegmentId());
    	
		    if(hell.getSegmentSequence()!=null)
				TargetMessage.setProperty( "SegmentSequence",hell.getSegmentSequence());

		    if(hell.getFieldPosition()!=null)
				TargetMessage.setProperty( "FieldPosition",hell.getFieldPosition());
    	
		    if(hell.getFieldRepetition()!=null)
				TargetMessage.setProperty( "FieldRepetition",hell.getFieldRepetition());
		    
		    if(hell.getComponentNumber()!=null)
				TargetMessage.setProperty( "ComponentNumber",hell.getComponentNumber());
	    	
		    if(hell.getSubComponentNumber()!=null)
				TargetMessage.setProperty( "SubComponentNumber",hell.getSubComponentNumber());
    	}//if
	}
	 /**
	  * Relies on env having been set at the start of execute.
	  */
	 private void logException(ErrorCode errCode, String message ) 
	 {
		 ComponentLogger.getInstance().writeToLog(env,LogLevel.LT_ERROR , errCode,  message);  
	 }

}
