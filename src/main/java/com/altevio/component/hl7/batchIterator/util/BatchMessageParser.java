/*
 * Splits HL7 batch text into messages, each one starting at an MSH line, with its segment lines
 * joined by carriage returns. FHS, BHS, BTS and FTS lines end the current message and are dropped.
 * The String overload parses a whole batch into a list in one call. The BufferedReader overload
 * returns one message per call and keeps the MSH line that ended the previous message in _buffer,
 * so an instance should serve only one reader.
 */
package com.altevio.component.hl7.batchIterator.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BatchMessageParser
{
	/**
	 * Partial message carried between calls of the reader overload; the String overload uses a
	 * local buffer instead.
	 */
	StringBuffer _buffer = new StringBuffer();

	/**
	 * Counts the messages in a sample file by calling the reader overload until it returns an
	 * empty string.
	 */
	public static void main( String[] args )
	{
		BatchMessageParser parser = new BatchMessageParser();
		try( BufferedReader reader = new BufferedReader( new InputStreamReader(
					new FileInputStream(
							"testData/M_MSH_NO_Header.txt" ) ) ) )
		{
			String data = "";
			int messageCount = 0;
			while( ( data = parser.parseMessage( reader ) ) != null
					&& data.length() >= 1 )
			{
				messageCount++;
			}
			System.out.println( "" + messageCount );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}

	public ArrayList parseMessage( String message ) throws Exception
	{

		ArrayList messageList = new ArrayList();
		// MULTILINE makes ^ and $ match at every line terminator, so each find yields one line
		// without its terminator.
		String patternStr = "^(.*)$";
		ArrayList restrictedSegments = new ArrayList();
		restrictedSegments.add( "FHS" );
		restrictedSegments.add( "BHS" );
		restrictedSegments.add( "BTS" );
		restrictedSegments.add( "FTS" );
		try
		{
			Pattern pattern = Pattern.compile( patternStr, Pattern.MULTILINE );
			Matcher matcher = pattern.matcher( message );
			StringBuffer buffer = new StringBuffer();
			boolean found = false;
			while( matcher.find() )
			{
				String string = matcher.group();
				// Any non-blank line must have at least three characters, or substring throws and
				// the exception is rethrown.
				if( string.trim().length() > 0
						&& string.substring( 0, 3 ).equalsIgnoreCase( "MSH" ) )
				{
					// Once set, found stays true: lines before the first MSH are discarded and
					// every later non-restricted line is kept.
					found = true;
					if( buffer.length() > 0 )
					{
						messageList.add( buffer.toString() );
						buffer.delete( 0, buffer.length() );
					}
				}
				else if( string.trim().length() > 0
						&& restrictedSegments.contains( string.substring( 0, 3 )
								.toUpperCase() ) )
				{
					if( buffer.length() > 0 )
					{
						messageList.add( buffer.toString() );
						buffer.delete( 0, buffer.length() );
					}
				}
				if( string.trim().length() > 0
						&& found
						&& !restrictedSegments.contains( string.substring( 0,
								3 ).toUpperCase() ) )
				{
					// For example, lines "BHS|x", "MSH|a", "PID|b", "BTS|1" give one message
					// "MSH|a\rPID|b\r".
					buffer.append( string + "\r" );
				}
			}
			// Flushes the final message, which no following MSH or trailer line ended.
			if( buffer.length() > 0 )
			{
				messageList.add( buffer.toString() );
				buffer.delete( 0, buffer.length() );
			}
			return messageList;
		}
		catch( Exception e )
		{
			System.out.println( "" + message );
			e.printStackTrace();
			throw e;
		}
	}

	public String parseMessage( BufferedReader reader ) throws Exception
	{

		ArrayList restrictedSegments = new ArrayList();
		restrictedSegments.add( "FHS" );
		restrictedSegments.add( "BHS" );
		restrictedSegments.add( "BTS" );
		restrictedSegments.add( "FTS" );
		try
		{
			String line = "";
			String individualMsg = "";
			// Unlike the String overload, no flag gates appending here, so lines before the first
			// MSH are kept.
			while( ( line = reader.readLine() ) != null )
			{
				if( line.trim().length() > 0
						&& line.substring( 0, 3 ).equalsIgnoreCase( "MSH" ) )
				{
					// With an empty buffer this first MSH falls through and is appended below;
					// otherwise the buffered message is returned and this MSH seeds the next one.
					if( _buffer.length() > 0 )
					{
						individualMsg = _buffer.toString();
						_buffer.delete( 0, _buffer.length() );
						_buffer.append( line + "\r" );
						// Individual message break
						break;
					}
				}
				else if( line.trim().length() > 0
						&& restrictedSegments.contains( line.substring( 0, 3 )
								.toUpperCase() ) )
				{
					if( _buffer.length() > 0 )
					{
						individualMsg = _buffer.toString();
						_buffer.delete( 0, _buffer.length() );
						// Individual message break
						break;
					}
				}
				if( line.trim().length() > 0
						&& !restrictedSegments.contains( line.substring( 0, 3 )
								.toUpperCase() ) )
				{
					_buffer.append( line + "\r" );
				}
			}
			/*
			 * Handle the last message
			 */
			if( line == null && _buffer.length() > 0 )
			{
				individualMsg = _buffer.toString();
				_buffer.delete( 0, _buffer.length() );
			}
			return individualMsg;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw e;
		}
	}
}
