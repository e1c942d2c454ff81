package com.altevio.component.hl7.basicValidator.core;

import com.altevio.component.core.ValidationException;
import com.altevio.component.hl7.core.HL7ErrorLocation;
import com.altevio.component.hl7.core.HL7ValidationException;
import com.altevio.component.util.CommonUtils;
import com.altevio.cosmos.CosmosException;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.InvokerComponentBase;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;

/**
 * Incoming message is validated by HeaderValidator and SyntaxChecker
 */
public class BasicValidationComponent extends InvokerComponentBase{

    /**
     * Created on first use and kept across executions; each run replaces their message before
     * validating.
     */
    HeaderValidator hv;
    SyntaxChecker sc;
    Environment env = null;

    /**
     * Checks license key validity
     * @return returns 0 if license key is valid
     */
    public int initialize(){
        return CommonUtils.checkLicence("QAINMSGVAL", getEnvironment());
    }

    /**
     * Validates incoming message
     * @parm the source message
     * @parm the target message
     * @return returns 0 if validation is successfull
     */
    public int execute(Message SourceMessage, Message TargetMessage) {
        env = getEnvironment();
        ErrorCode ec = ErrorCode.ERR_OK;
                
        try{            
            if(SourceMessage == null)
                    throw new CosmosException("Source Message is null");
            // The text is copied to the target before validation, so the target carries the
            // original message whatever the outcome.
            String msg = ((TextMessage)SourceMessage).getText();
            if(msg.trim().length() == 0)
                    throw new CosmosException("Source Message empty");

            //Header Validation Process
		       
            if(hv == null)
                hv = new HeaderValidator();
            hv.setMsg(msg);
            ((TextMessage)TargetMessage).setText(msg);

            try {
                hv.validate();
                // A passing header sets AckCode "AA"; a failure overwrites it with "CE" or "CR" in
                // handleException.
                TargetMessage.setProperty("AckCode", "AA");
            }
            catch(ValidationException ve){
                // A header failure returns its code at once, so the syntax check never runs on a
                // message whose header failed.
                ErrorCode.addErrorCode("ERR_HEADER_VALIDATION", 89, "Header Validation Failed");
                env.setError(LogLevel.LT_ERROR, ErrorCode.getByName("ERR_HEADER_VALIDATION"), true, "Header Validation Failed");
                ec = ErrorCode.getByName("ERR_HEADER_VALIDATION");
                logException(ec, "Header Validation Failed");
                // If setting properties here throws CosmosException, the outer handler returns
                // ERR_READERR instead of the validation code.
                handleException(ve, TargetMessage);		
                return ec.getValue();
            }

            //Syntax Checker Process

            String syntaxOption = env.getOption("SyntaxCheck");
            // Syntax checking runs only when the SyntaxCheck option is exactly "true", compared
            // case-sensitively.
            if(syntaxOption.equals("true")){
                if(sc == null)
                    sc = new SyntaxChecker();
                sc.setMsg(msg);
                try {                
                    sc.chkSyntax(msg);                                
                }
                catch(ValidationException ve) {
                    ErrorCode.addErrorCode("ERR_SYNTAXCHECK", 85, "Syntax Check Failed");
                    env.setError(LogLevel.LT_ERROR, ErrorCode.getByName("ERR_SYNTAXCHECK"), true, "Syntax Check Failed");
                    ec = ErrorCode.getByName("ERR_SYNTAXCHECK");
                    logException(ec, "Syntax Check Failed");
                    handleException(ve, TargetMessage);
                    return ec.getValue();                   
                }
            }
        }catch(CosmosException ce) {
            // Reached for a null or empty source message, among other read errors; these return
            // ERR_READERR.
            ce.printStackTrace();
            ec = ErrorCode.ERR_READERR;
            logException(ec, ce.getMessage());
        }
        catch(Exception e) {
            e.printStackTrace();
            ec = ErrorCode.ERR_UNSPECIFIED;
            logException(ec, e.getMessage());
        }
        return ec.getValue();
    }

    /**
     * Sets the error code, error text, ack code and error location
     * of a validation failure on the target message
     *
     * @param ve ValidationException, tgtMessage  target message
     */
    private void handleException(ValidationException ve, Message tgtMessage)
            throws CosmosException {

        int error = ve.getErrorCode();
        String errorDes = ve.getMessage();


        //Sets the SyntaxProperties to message object
        tgtMessage.setProperty("ErrorCode", error);
        tgtMessage.setProperty("ErrorText", errorDes);

        //Sets the Ack Code
        if (error >= 100 && error < 200)
        {
            // Codes 100 to 199 give commit error "CE" and any other code gives commit reject "CR";
            // for example 101 and 150 from HeaderValidator both give "CE".
            tgtMessage.setProperty("AckCode", "CE");
        } else
        {
            tgtMessage.setProperty("AckCode", "CR");
        }

        if(ve instanceof HL7ValidationException)
        {
            HL7ErrorLocation hell = ((HL7ValidationException) ve).getErrorLocation();
            // Only the location parts that are non-null are copied to the target; missing parts
            // are left unset.
            if(hell != null)
            {
                if(hell.getSegmentId() != null)
                    tgtMessage.setProperty("SegmentId", hell.getSegmentId());
                if(hell.getSegmentSequence() != null)
                    tgtMessage.setProperty("SegmentSequence", hell.getSegmentSequence());
                if(hell.getFieldPosition() != null)
                    tgtMessage.setProperty("FieldPosition", hell.getFieldPosition());
                if(hell.getFieldRepetition() != null)
                    tgtMessage.setProperty("FieldRepetition", hell.getFieldRepetition());
                if(hell.getComponentNumber() != null)
                    tgtMessage.setProperty("ComponentNumber", hell.getComponentNumber());
                if(hell.getSubComponentNumber() != null)
                    tgtMessage.setProperty("SubComponentNumber", hell.getSubComponentNumber());
            }
        }
    }

    private void logException(ErrorCode errCode, String message)
    {
        env.logMessage(LogLevel.LT_ERROR,errCode,message);
    }

       private void logInfo(String message, ErrorCode errCode)
    {
        env.logMessage(LogLevel.LT_INFO,errCode,message);
    }

}
