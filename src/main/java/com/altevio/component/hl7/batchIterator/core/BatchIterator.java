/*
 * Splits HL7 batch text into single messages and hands out one message per getMessage call. The
 * MessageFrom option picks the source. With "DJMessage", putMessage parses each incoming text with
 * BatchMessageParser and appends the pieces to _messageList, and getMessage drains that list from
 * the front. Any other value makes getMessage read the FileLocation file one message at a time,
 * through a reader that stays open between calls. Both options are read once, by whichever method
 * first finds _env null.
 */
package com.altevio.component.hl7.batchIterator.core;

import com.altevio.component.hl7.batchIterator.util.BatchMessageParser;
import com.altevio.component.util.CommonUtils;
import com.altevio.component.util.ComponentLogger;
import com.altevio.cosmos.CosmosException;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.PutMessageActions;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.IteratorComponentBase;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class BatchIterator extends IteratorComponentBase implements
		PutMessageActions
{

	/**
	 * Messages queued in DJMessage mode; getMessage removes each one as it returns it, so only
	 * unreturned messages remain.
	 */
	private ArrayList _messageList = new ArrayList();

	private Environment _env = null;

	/**
	 * putMessage resets this to null because adding to the list would invalidate a live iterator;
	 * getMessage rebuilds it lazily.
	 */
	private Iterator _iterator = null;

	/**
	 * Opened by the first file-mode getMessage and kept open, so each later call continues where
	 * the previous one stopped.
	 */
	private InputStream _inputStream = null;

	private BufferedReader _reader = null;

	private String _messageFrom;

	private String _fileLocation;

	/**
	 * In file mode the parser keeps state between calls: the MSH line that ended one message is
	 * held as the start of the next.
	 */
	BatchMessageParser _parser = new BatchMessageParser();

	public int initialize()
	{
		return CommonUtils.checkLicence( "QAITBATCHPRC",
				getEnvironment() );
	}

	public int putMessage( Message message, String controlData )
	{
		int rtncode = ErrorCode.ERR_OK.getValue();
		try
		{

			// The options are read here only if getMessage has not already read them.
			if( _env == null )
			{
				_env = getEnvironment();
				_messageFrom = _env.getOption( "MessageFrom" );
				_fileLocation = _env.getOption( "FileLocation" );
			}
			// A message that is not a TextMessage fails the cast and ends up as ERR_WRITERR in the
			// generic catch.
			String messageText = ( (TextMessage)message ).getText();
			ArrayList msgList = _parser.parseMessage( messageText );
			_messageList.addAll( msgList );
			_iterator = null;
		}
		catch( CosmosException e)
		{
			getEnvironment().setError( LogLevel.LT_ERROR,
							ErrorCode.ERR_WRITERR, true,
							"Exception " + e.toString()
									+ " occurred while parsing Batch Message." );
			logException( ErrorCode.ERR_WRITERR, e.getMessage() );
			rtncode = ErrorCode.ERR_WRITERR.getValue();
		}catch( Exception e)
		{
			e.printStackTrace();
			getEnvironment().setError( LogLevel.LT_ERROR,
							ErrorCode.ERR_WRITERR, true,
							"Exception " + e.toString()
									+ " occurred while parsing Batch Message." );
			logException( ErrorCode.ERR_WRITERR, e.getMessage() );
			rtncode = ErrorCode.ERR_WRITERR.getValue();
		}
		return rtncode;
	}

	public int getMessage( Message msg, String controlData )
	{
		// Registers code 86 under this name on every call, before the lookups below use it.
		ErrorCode.addErrorCode("ERR_MSG_END", 86, "No more messages to read");
		int rtncode = ErrorCode.ERR_OK.getValue();

		try
		{

			( (TextMessage)msg ).clearBody();

			if( _env == null )
			{
				_env = getEnvironment();
				_messageFrom = _env.getOption( "MessageFrom" );
				_fileLocation = _env.getOption( "FileLocation" );
			}

			// MessageFrom is compared ignoring case; every other value selects file mode.
			if( _messageFrom.equalsIgnoreCase( "DJMessage" ) )
			{
				if( _iterator == null )
				{
					_iterator = _messageList.iterator();
				}
				// An empty queue returns ERR_MSG_END and leaves msg with a cleared body.
				if( _iterator.hasNext() )
				{
					String message = (String)_iterator.next();
					( (TextMessage)msg ).setText( message );
					_iterator.remove();
				}
				else
				{
					getEnvironment().setError( LogLevel.LT_ERROR,
							ErrorCode.getByName("ERR_MSG_END"), true,
							"No more messages to return." );
					rtncode = ErrorCode.getByName("ERR_MSG_END").getValue();
				}
			}
			else
			{
				if( _inputStream == null )
				{
					// If the file is missing, _inputStream stays null, so the next call tries to
					// open it again.
					_inputStream = new FileInputStream( _fileLocation );
					_reader = new BufferedReader( new InputStreamReader(
							_inputStream ) );
				}
				String line = "";
				line = _parser.parseMessage( _reader );
				// The parser returns an empty string once the file is exhausted and nothing is
				// buffered, which marks the end of the messages.
				if( line.length() < 1 )
				{
					_env
					.setError( LogLevel.LT_ERROR, ErrorCode.getByName("ERR_MSG_END"), true,
					"No more messages to return." );
					rtncode = ErrorCode.getByName("ERR_MSG_END").getValue();
				}
				else
				{
					( (TextMessage)msg ).clearBody();
					( (TextMessage)msg ).setText( line );
				}

			}
		}
		catch( CosmosException e )
		{
			e.printStackTrace();
			_env.setError( LogLevel.LT_ERROR, ErrorCode.ERR_READERR, true,
					"Exception " + e.toString()
							+ " occurred while getting individual Message from Batch." );
			logException( ErrorCode.ERR_READERR, e.getMessage() );
			rtncode = ErrorCode.ERR_READERR.getValue();
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace();
			_env.setError( LogLevel.LT_ERROR, ErrorCode.ERR_READERR, true,
					"Exception File Not Found occurred while getting individual Message from Batch." );
			logException( ErrorCode.ERR_READERR, e.getMessage() );
			rtncode = ErrorCode.ERR_READERR.getValue();
		}
		catch( Exception e )
		{
			e.printStackTrace();

			_env.setError( LogLevel.LT_ERROR, ErrorCode.ERR_UNSPECIFIED, true,
					"Exception " + e.toString()
							+ " occurred while getting individual Message from Batch." );
			logException( ErrorCode.ERR_UNSPECIFIED, e.getMessage() );
			rtncode = ErrorCode.ERR_UNSPECIFIED.getValue();
		}
		return rtncode;
	}

	public boolean isConnected()
	{
		return true;
	}

	public int disconnect()
	{
		try
		{
			// When no file was opened these fields are null; the empty catch absorbs the resulting
			// exception, so ERR_OK is always returned.
			_reader.close();
			_inputStream.close();
		}
		catch( Exception e )
		{

		}
		return ErrorCode.ERR_OK.getValue();
	}

	public ArrayList getMessageList()
	{
		return _messageList;
	}

	public void setMessageList( ArrayList messageList )
	{
		this._messageList = messageList;
	}

	public boolean hasMoreMessage()
	{
		// Only DJMessage mode fills the list, so in file mode this stays false.
		if( _messageList.size() > 0 )
		{
			return true;
		}
		else
			return false;
	}

	private void logException( ErrorCode errCode, String message )
	{
		ComponentLogger.getInstance().writeToLog( _env, LogLevel.LT_ERROR,
				errCode, message );
	}

	private void logInfo( String message )
	{
		ComponentLogger.getInstance().writeToLog( _env, LogLevel.LT_INFO,
				ErrorCode.ERR_OK, message );
	}

}
