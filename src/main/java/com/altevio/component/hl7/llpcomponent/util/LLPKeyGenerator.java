/*
 * Hands out two independent long counters from one lazily created instance; each starts at zero,
 * so the first call to either returns 1.
 */
package com.altevio.component.hl7.llpcomponent.util;

public class LLPKeyGenerator {
	private static LLPKeyGenerator _instance;
	
	private long _serial = 0;
	private long _nextSerial = 0;
	
	public static LLPKeyGenerator getInstance()
	{
		if(_instance==null)
			_instance = new LLPKeyGenerator();
		
		return _instance;
	}
	
	private LLPKeyGenerator()
	{}
	
	public long getNewSerial()
	{
		_serial++;
		return _serial;
	}

	public long getNextSerial()
	{
		_nextSerial++;
		return _nextSerial;
	}

}
