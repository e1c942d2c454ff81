package com.altevio.component.hl7.timeout.core;

import com.altevio.component.hl7.timeout.util.TimeoutEvaluation;
import com.altevio.component.util.CommonUtils;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.QueueComponentBase;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;

/**
 * Each get returns the next cached message whose age exceeds the configured timeout, and signals
 * it with code 81.
 */
public class TimeoutComponent extends QueueComponentBase
{

	Environment env;
	private final int HOURS_PER_DAY=24;
 	private final int MINUTES_PER_HOUR=60;
 	private final int SECONDS_PER_MINUTE=60;
	TimeoutEvaluation te;
	public int initialize() 
	{	
		return CommonUtils.checkLicence("QAQUTIMEOUT",this.getEnvironment());
	}
	
	public int getMessage(Message sourceMessage, String queue)
	{
		env= this.getEnvironment();
		ErrorCode ec=ErrorCode.ERR_OK;
		ErrorCode.addErrorCode("STALE_MSG_FOUND",81,"Message Timedout");
		ErrorCode.addErrorCode("INVALID_TIMEOUT",91,"Invalid Time Out Value");
		try
		{
			// The evaluator and its timeout are set up once, by the first get that gives it a
			// timeout. A bad TIMEOUT option drops the evaluator, so every get returns code 91 until
			// TIMEOUT is good; a get that fails before the timeout is set sets it up again.
			if(te==null || te.getTimeInterval()<=0)
			{
				te= new TimeoutEvaluation();
			   
				double  timeout=0;
				String time=env.getOption("TIMEOUT");
				try
				{
					// Also accepts fractions, such as 1.5, despite what the error text says.
					timeout=Double.parseDouble(time);
				}
				catch(Exception e)
				{
					env.setError(LogLevel.LT_ERROR, ErrorCode.getByName("INVALID_TIMEOUT"), true,
							"Timeout Value should be Non Zero Non Negative Integer.");
				   	ec= ErrorCode.getByName("INVALID_TIMEOUT");
					te=null;
					return ec.getValue();
				}
			
				String unit=env.getOption("UNIT_OF_INTERVAL");
		
		
				//CACHE TYPE
				String cacheType=env.getOption("CACHE_TYPE");
				te.setCacheType(cacheType);
				
				// Zero or negative values are rejected just like unparsable ones.
				if(timeout>0)
				{
					//based on the unit of time interval, the timeout value to milliseconds is converted
					double  timeInterval=timeout;
					// Converts to milliseconds. Any unit other than Hour, Day or Minutes is
					// treated as seconds. For example, 2 Hour gives 2*60*60*1000 = 7,200,000.
					if (unit.equalsIgnoreCase("Hour"))
						timeInterval=timeInterval*MINUTES_PER_HOUR*SECONDS_PER_MINUTE*1000;
					else
						if (unit.equalsIgnoreCase("Day"))
							timeInterval=timeInterval*HOURS_PER_DAY*MINUTES_PER_HOUR*SECONDS_PER_MINUTE*1000;
						else
							if (unit.equalsIgnoreCase("Minutes"))
								timeInterval=timeInterval*SECONDS_PER_MINUTE*1000;
							else
								timeInterval=timeInterval*1000;
					//timeout is set to the message evaluation service(timeevaluation service)
					te.setTimeInterval(timeInterval);
				}//if
				else
				{
					env.setError(LogLevel.LT_ERROR, ErrorCode.getByName("INVALID_TIMEOUT"), true,
							"Timeout Value should be Non Zero Non Negative Integer.");
				   	ec= ErrorCode.getByName("INVALID_TIMEOUT");
					te=null;
					return ec.getValue();
				}//else
			}
			// Stale messages are re-evaluated only after the list from the previous pass has been
			// drained.
			if(te.isStaleListEmpty())
			{
				te.evaluate();
			}
			String msg=te.getNextStale();
			((TextMessage)sourceMessage ).setText(msg);
			// When msg is null, no stale message is left and the call returns ERR_OK.
			if(msg!=null)
			{
				env.setError(LogLevel.LT_ERROR, ErrorCode.getByName("STALE_MSG_FOUND"), true,
						"Stale Message exists.");
				ec= ErrorCode.getByName("STALE_MSG_FOUND");
			}
		}
		catch(Exception e)
		{
			System.out.println(""+e.getMessage());
			e.printStackTrace();
			ec= ErrorCode.ERR_UNSPECIFIED;
		}//catch
		return ec.getValue();
	}
}
