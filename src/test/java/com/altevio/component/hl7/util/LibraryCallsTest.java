package com.altevio.component.hl7.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altevio.component.hl7.core.HL7ValidationException;
import com.altevio.component.util.MessageCacheFactory;
import com.altevio.component.util.MessageContinuationAbstractFactory;
import org.junit.Test;

/** The FF parser from its factory, the HL7 continuation factory and its FF continuation. */
public class LibraryCallsTest {

	@Test
	public void ffParserFromItsFactoryParsesAndCachesByControlId() throws Exception {
		MessageParser parser = new HL7MessageParserFactory().getMessageParser("FF");
		HL7MessageParserForFF ff = (HL7MessageParserForFF) parser;
		ff.setBasePath("schema");
		parser.buildMessageObject("MSH|^~\\&|A|B|C|D|20240101||ADT^A01|LIB14|P|2.5\rEVN|A01|20240101\rPID|1||123||DOE^JOHN\rPV1|1|I\r");
		assertEquals("LIB14", ff.storeMsgValue());
		assertTrue(MessageCacheFactory.getInstance().getMessageCache("Memory").containsKey("LIB14"));
		try {
			parser.buildMessageObject("PID|1\r");
		} catch (HL7ValidationException e) {
			assertEquals(101, e.getErrorCode());
			return;
		}
		throw new AssertionError("no MSH accepted");
	}

	@Test
	public void hl7ContinuationFactoryGivesTheFFContinuation() throws Exception {
		HL7MessageContinuationFactory factory = (HL7MessageContinuationFactory) MessageContinuationAbstractFactory
				.getMessageContinuationFactory("HL7");
		HL7MessageContinuation ff = (HL7MessageContinuation) factory.getMessageContinuation("FF");
		ff.setCacheType("Memory");
		String whole = "MSH|^~\\&|A|B|C|D|20240101||ADT^A01|LIB14C|P|2.5\rPID|1\r";
		assertEquals(whole, ff.aggregateMsg(whole));
		assertEquals("LIB14C", ff.getKey(whole));
		assertEquals(whole, ff.getMessage("LIB14C").getCachedObject());
	}
}
