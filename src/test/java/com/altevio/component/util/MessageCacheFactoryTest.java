package com.altevio.component.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.altevio.component.exception.CacheException;
import com.altevio.component.hl7.data.Message;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageCacheFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileEntriesAreReadBackByANewCacheOverTheSameFolder() throws Exception {
		File folder = tmp.newFolder();
		MessageCache first = new MessageCacheFactory.FileCache(folder);
		Message kept = new Message("MSH|^~\\&|A\rDSC|P1\r");
		first.put("K1", kept);
		kept.setObject("MSH|^~\\&|B\rDSC|P2\r");
		first.update("K1", kept);
		first.put("K2", new Message("removed"));
		first.remove("K2");
		first.put("K3", new Message(new Object())); // cannot be serialized: lives in memory only
		assertSame(kept, first.get("K1"));
		assertEquals(new HashSet<String>(Arrays.asList("K1", "K3")), first.keySet());

		MessageCache second = new MessageCacheFactory.FileCache(folder);
		assertEquals(Collections.singleton("K1"), second.keySet());
		Message back = (Message) second.get("K1");
		assertEquals("MSH|^~\\&|B\rDSC|P2\r", back.getCachedObject());
		assertEquals(kept.getCreationTime(), back.getCreationTime());
	}

	@Test
	public void unknownCacheTypeRaisesCacheException() {
		try {
			MessageCacheFactory.getInstance().getMessageCache("Disk");
			fail();
		} catch (CacheException e) {
			assertEquals("Unknown cache type: Disk", e.getMessage());
		}
	}
}
