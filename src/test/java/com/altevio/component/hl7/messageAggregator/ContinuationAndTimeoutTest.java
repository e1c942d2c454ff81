package com.altevio.component.hl7.messageAggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altevio.component.hl7.data.Message;
import com.altevio.component.hl7.messageAggregator.core.ContinuationMessageAggregator;
import com.altevio.component.hl7.timeout.core.TimeoutComponent;
import com.altevio.component.util.MessageCache;
import com.altevio.component.util.MessageCacheFactory;
import com.altevio.cosmos.CosmosException;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ComponentBase;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.messaging.TextMessage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

/**
 * The continuation aggregator and the timeout queue on the shared "Memory" cache, behind the licence
 * check. Each test uses its own control ids and pointers, since the cache may hold other tests' entries.
 */
public class ContinuationAndTimeoutTest {

	/** Fragment i of n of a message: MSH-10 id+i, MSH-14 the pointer of fragment i-1, a DSC but on the last. */
	static String fragment(String id, int i, int n) {
		// Fragment i has MSH-7 ending in i and MSH-10 id+i. Only i > 0 carries MSH-14, and only i
		// < n-1 ends in a DSC. For example, fragment("X", 1, 3) is
		// "MSH|...|20240101120001||ORU^R01|X1|P|2.5||XP1\rOBX|2|ST|GLU||X-1\rDSC|XP2\r".
		return "MSH|^~\\&|LAB|HOSP|EHR|HOSP|2024010112000" + i + "||ORU^R01|" + id + i + "|P|2.5"
				+ (i == 0 ? "" : "||" + id + "P" + i) + "\rOBX|" + (i + 1) + "|ST|GLU||" + id + "-" + i
				+ (i < n - 1 ? "\rDSC|" + id + "P" + (i + 1) : "") + "\r";
	}

	/** The message joined from the n fragments of id. */
	static String joined(String id, int n) {
		// The joined text keeps fragment 0's MSH (MSH-7 ending 0, MSH-10 id0), with the OBX
		// segments in order and no DSC.
		StringBuilder text = new StringBuilder("MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240101120000||ORU^R01|" + id + "0|P|2.5");
		for (int i = 0; i < n; i++)
			text.append("\rOBX|" + (i + 1) + "|ST|GLU||" + id + "-" + i);
		return text.append("\r").toString();
	}

	static <T extends ComponentBase> T behindLicence(T component, String... options) {
		Environment env = new Environment(component.getClass().getSimpleName());
		component.setEnvironment(env);
		for (int i = 0; i < options.length; i += 2)
			env.setOption(options[i], options[i + 1]);
		// The licence refusal is expected; the tests below still put and get on the refused
		// component.
		assertEquals(ErrorCode.ERR_LICENSING.getValue(), component.initialize());
		return component;
	}

	static ContinuationMessageAggregator aggregator(String cacheType) {
		return behindLicence(new ContinuationMessageAggregator(), "Domain_Name", "HL7", "Message_Type", "FF",
				"Cache_Type", cacheType);
	}

	static TimeoutComponent timeout(String timeout, String unit) {
		return behindLicence(new TimeoutComponent(), "TIMEOUT", timeout, "UNIT_OF_INTERVAL", unit, "CACHE_TYPE", "Memory");
	}

	static int put(ContinuationMessageAggregator aggr, String text) throws CosmosException {
		TextMessage m = new TextMessage();
		m.setText(text);
		return aggr.putMessage(m, null);
	}

	/** Puts all the fragments of id in the given order: 86 and the text left as it was until the last. */
	static void putAll(ContinuationMessageAggregator aggr, String id, int... order) throws CosmosException {
		for (int k = 0; k < order.length; k++) {
			TextMessage m = new TextMessage();
			m.setText(fragment(id, order[k], order.length));
			boolean last = k == order.length - 1;
			// Whatever the order, every put but the last answers 86 and leaves the text as it was.
			// The last answers 0, with the text and CompletedMessageId set to id0.
			assertEquals(id + " part " + order[k], last ? 0 : 86, aggr.putMessage(m, null));
			assertEquals(last ? id + "0" : fragment(id, order[k], order.length), m.getText());
			assertEquals(last ? id + "0" : null, m.getStringProperty("CompletedMessageId"));
		}
	}

	static String get(ContinuationMessageAggregator aggr, String key) throws CosmosException {
		TextMessage m = new TextMessage();
		m.setText(key);
		assertEquals(0, aggr.getMessage(m, null));
		return m.getText();
	}

	static Object cached(String key) throws Exception {
		return ((Message) MessageCacheFactory.getInstance().getMessageCache("Memory").get(key)).getCachedObject();
	}

	/** Gets from the timeout queue once per cache entry and more, and gives the texts that came with 81. */
	static List<String> drain(TimeoutComponent timeout) throws Exception {
		List<String> stale = new ArrayList<String>();
		MessageCache mc = MessageCacheFactory.getInstance().getMessageCache("Memory");
		// One call per cache entry plus two spare, so each stale entry can come back once and any
		// repeat would be seen.
		for (int calls = mc.keySet().size() + 2; calls > 0; calls--) {
			TextMessage m = new TextMessage();
			int code = timeout.getMessage(m, null);
			// A text comes back exactly when the code is 81.
			assertEquals(code == 81, m.getText() != null);
			if (code == 81)
				stale.add(m.getText());
		}
		return stale;
	}

	@Test
	public void joinsTwoFragmentsInEitherOrder() throws Exception {
		ContinuationMessageAggregator aggr = aggregator("Memory");
		putAll(aggr, "C6A", 0, 1);
		assertEquals("MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240101120000||ORU^R01|C6A0|P|2.5\rOBX|1|ST|GLU||C6A-0"
				+ "\rOBX|2|ST|GLU||C6A-1\r", get(aggr, "C6A0"));
		putAll(aggr, "C6B", 1, 0);
		assertEquals(joined("C6B", 2), get(aggr, "C6B0"));
	}

	@Test
	public void joinsThreeFragmentsOutOfOrderAndKeepsEveryPartId() throws Exception {
		ContinuationMessageAggregator aggr = aggregator("Memory");
		putAll(aggr, "C6C", 2, 1, 0);
		assertEquals(joined("C6C", 3), get(aggr, "C6C0"));
		putAll(aggr, "C6D", 2, 0, 1);
		assertEquals(joined("C6D", 3), get(aggr, "C6D0"));

		// a part's id is its MSH-10 and its trailer (the DSC pointer, else the last segment's field 1):
		// AGGREGATES lists all the parts of a partial message, COMPLETEDMSGS all those of a whole one
		assertEquals(86, put(aggr, fragment("C6E", 3, 4)));
		assertEquals(86, put(aggr, fragment("C6E", 2, 4)));
		// "C6E2C6EP3" is MSH-10 "C6E2" plus the DSC pointer "C6EP3". The last part has no DSC, so
		// its id is "C6E3" plus OBX-1 "4".
		List<String> parts = new ArrayList<String>(Arrays.asList("C6E2C6EP3", "C6E34"));
		assertTrue(((Map) cached("AGGREGATES")).containsValue(parts));
		// a partial message joined again lists its parts with no empty id
		assertEquals(86, put(aggr, fragment("C6E", 1, 4)));
		// containsValue compares whole lists, so the order of the ids matters.
		parts.add(0, "C6E1C6EP2");
		assertTrue(((Map) cached("AGGREGATES")).containsValue(parts));
		assertEquals(0, put(aggr, fragment("C6E", 0, 4)));
		parts.add("C6E0C6EP1");
		assertTrue(((Collection) cached("COMPLETEDMSGS")).containsAll(parts));
		assertFalse(((Collection) cached("COMPLETEDMSGS")).contains(""));
	}

	@Test
	public void aFailedJoinKeepsBothParts() throws Exception {
		ContinuationMessageAggregator aggr = aggregator("Memory");
		// C6M's last part ends in OBX|2; another message's part points back to "2", and their join fails
		assertEquals(86, put(aggr, fragment("C6M", 1, 2)));
		// MSH-14 "2" equals C6M's last OBX-1. This part's own id is "C6N1" plus OBX-1 "3", hence
		// the key "C6N13".
		String other = "MSH|^~\\&|LAB|HOSP|EHR|HOSP|20240101120001||ORU^R01|C6N1|P|2.5||2\rOBX|3|ST|GLU||C6N-1\r";
		assertEquals(86, put(aggr, other));
		assertEquals(other, cached("C6N13"));
		assertEquals(0, put(aggr, fragment("C6M", 0, 2)));
		assertEquals(joined("C6M", 2), get(aggr, "C6M0"));
	}

	@Test
	public void timeoutReturnsAStaleFragmentOnce() throws Exception {
		assertEquals(86, put(aggregator("Memory"), fragment("C6F", 0, 2))); // its partner never comes
		// This sleep makes C6F older than the one-second timeout while C6G, put after it, stays
		// fresh.
		Thread.sleep(1100);
		assertEquals(86, put(aggregator("Memory"), fragment("C6G", 0, 2)));
		List<String> stale = drain(timeout("1", "Seconds"));
		assertEquals(1, Collections.frequency(stale, fragment("C6F", 0, 2)));
		assertFalse(stale.contains(fragment("C6G", 0, 2)));
	}

	@Test
	public void timeoutReturnsAStalePartialMessageAndGoesOn() throws Exception {
		// other tests' entries that are not message texts (the LLP queues) leave the shared cache
		MessageCache mc = MessageCacheFactory.getInstance().getMessageCache("Memory");
		// Empties the shared cache for every test in the process, not only this one.
		for (Object key : mc.keySet())
			mc.remove(key);
		ContinuationMessageAggregator aggr = aggregator("Memory");
		assertEquals(86, put(aggr, fragment("C6K", 0, 3)));
		assertEquals(86, put(aggr, fragment("C6K", 1, 3))); // the third never comes
		Thread.sleep(1100);
		TimeoutComponent timeout = timeout("1", "Seconds");
		// the first get hands it back: the ids of its joined parts are neither queued nor answered
		TextMessage first = new TextMessage();
		assertEquals(81, timeout.getMessage(first, null));
		// The stale partial message comes back joined, still ending in the DSC that points to its
		// missing part.
		assertEquals(joined("C6K", 2) + "DSC|C6KP2\r", first.getText());
		assertEquals(Collections.emptyList(), drain(timeout));
		assertEquals(86, put(aggr, fragment("C6L", 0, 3)));
		assertEquals(86, put(aggr, fragment("C6L", 1, 3)));
		// The fresh partial C6L is not yet stale, so the get answers 0.
		assertEquals(0, timeout.getMessage(new TextMessage(), null));
	}

	@Test
	public void timeoutLeavesAYoungPartialMessageToBeCompleted() throws Exception {
		ContinuationMessageAggregator aggr = aggregator("Memory");
		assertEquals(86, put(aggr, fragment("C6H", 0, 3)));
		assertEquals(86, put(aggr, fragment("C6H", 1, 3)));
		assertEquals(Collections.emptyList(), drain(timeout("1", "Hour")));
		assertEquals(0, put(aggr, fragment("C6H", 2, 3)));
		assertEquals(joined("C6H", 3), get(aggr, "C6H0"));
	}

	@Test
	public void badTimeoutOrMissingUnitFailsEveryGetUntilMended() throws Exception {
		// A text and a zero are both rejected, with 91 on every get until TIMEOUT is set to a
		// valid value.
		for (String bad : new String[] { "soon", "0" }) {
			TimeoutComponent timeout = timeout(bad, "Hour");
			for (int i = 0; i < 2; i++)
				assertEquals(bad, 91, timeout.getMessage(new TextMessage(), null));
			assertEquals("Timeout Value should be Non Zero Non Negative Integer.",
					timeout.getEnvironment().getLastErrorText());
			timeout.getEnvironment().setOption("TIMEOUT", "1");
			assertEquals(0, timeout.getMessage(new TextMessage(), null));
		}
		// with no unit the get fails, and leaves no evaluator with a zero interval that finds a fresh entry stale
		TimeoutComponent noUnit = behindLicence(new TimeoutComponent(), "TIMEOUT", "1", "CACHE_TYPE", "Memory");
		assertEquals(ErrorCode.ERR_UNSPECIFIED.getValue(), noUnit.getMessage(new TextMessage(), null));
		assertEquals(86, put(aggregator("Memory"), fragment("C6P", 0, 2)));
		noUnit.getEnvironment().setOption("UNIT_OF_INTERVAL", "Hour");
		assertEquals(Collections.emptyList(), drain(noUnit));
	}

	@Test
	public void unknownCacheTypeAndUnreadableMessageAnswerTheWriteErrorTheyLog() throws Exception {
		final List<String> log = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// Captures what the components log under "com.altevio.cosmos"; the handler is removed in
		// finally so later tests add nothing to this list.
		Logger logger = Logger.getLogger("com.altevio.cosmos");
		logger.addHandler(handler);
		try {
			ContinuationMessageAggregator disk = aggregator("Disk");
			assertEquals(ErrorCode.ERR_WRITERR.getValue(), put(disk, fragment("C6J", 0, 2)));
			// once the cache type is mended, the next put sets the cache up
			disk.getEnvironment().setOption("Cache_Type", "Memory");
			// A message of one fragment is complete at once and answers 0.
			assertEquals(0, put(disk, joined("C6J", 1)));
			TextMessage unreadable = new TextMessage() {
				public String getText() throws CosmosException {
					throw new CosmosException("body lost");
				}
			};
			assertEquals(ErrorCode.ERR_WRITERR.getValue(), aggregator("Memory").putMessage(unreadable, null));
		} finally {
			logger.removeHandler(handler);
		}
		// These checks read the log captured before the handler was removed.
		assertTrue(log.toString(), log.contains("ContinuationMessageAggregator [3] Message Cache Creation Problem"));
		assertTrue(log.toString(), log.contains("ContinuationMessageAggregator [3] com.altevio.cosmos.CosmosException: body lost"));
	}
}
