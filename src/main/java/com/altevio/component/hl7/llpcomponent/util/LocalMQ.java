/*
 * Wraps a bounded FIFO queue of 100 items; addWork blocks while it is full and getWork blocks
 * while it is empty.
 */
package com.altevio.component.hl7.llpcomponent.util;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;

public class LocalMQ {
	/**
	 * The true flag serves blocked threads in arrival order.
	 */
	BlockingQueue queue = new ArrayBlockingQueue(100, true);

	public LocalMQ()
	{}
	
	public void addWork(Object o) throws InterruptedException
	{
		queue.put(o);
	}
	
	public Object getWork() throws InterruptedException
	{
		
		return queue.take();
	}
}
