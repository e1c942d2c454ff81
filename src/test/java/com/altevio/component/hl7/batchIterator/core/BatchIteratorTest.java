package com.altevio.component.hl7.batchIterator.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altevio.component.hl7.batchIterator.util.BatchMessageParser;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.messaging.TextMessage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A batch split into its messages, from put messages or from a file, and the count of a batch file. */
public class BatchIteratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String M1 = "MSH|^~\\&|A|B|C|D|20240101||ADT^A01|1|P|2.5\rPID|1\r";
	static final String M2 = "MSH|^~\\&|A|B|C|D|20240101||ADT^A08|2|P|2.5\rPID|2\rPV1|1|I\r";
	static final String M3 = "MSH|^~\\&|A|B|C|D|20240101||ADT^A03|3|P|2.5\rPID|3\r";
	/** two batches in one file envelope, one line per segment */
	static final String BATCH = ("FHS|^~\\&|F\rBHS|^~\\&|B1\r" + M1 + "BTS|1\rBHS|^~\\&|B2\r" + M2 + "BTS|1\rFTS|2\r").replace('\r', '\n');

	static BatchIterator iterator(Environment env) {
		BatchIterator it = new BatchIterator();
		it.setEnvironment(env);
		assertEquals(ErrorCode.ERR_LICENSING.getValue(), it.initialize());
		return it;
	}

	/** Reads until code 86 (and once more); returns the messages read. */
	static String readAll(BatchIterator it) throws Exception {
		StringBuilder sb = new StringBuilder();
		TextMessage msg = new TextMessage();
		int rc;
		// getMessage returns 0 for each message that is still queued.
		while ((rc = it.getMessage(msg, null)) == 0)
			sb.append(msg.getText()).append("--");
		assertEquals(86, rc);
		assertNull(msg.getText());
		// Once exhausted, the iterator keeps returning 86.
		assertEquals(86, it.getMessage(msg, null));
		return sb.toString();
	}

	@Test
	public void batchesFromPutMessagesWithoutTheirEnvelopes() throws Exception {
		Environment env = new Environment("Batch");
		env.setOption("MessageFrom", "DJMessage");
		BatchIterator it = iterator(env);
		TextMessage put = new TextMessage();
		put.setText(BATCH);
		// One put of a file with two batches queues both messages, and the FHS, BHS, BTS and FTS
		// lines are dropped.
		assertEquals(0, it.putMessage(put, null));
		put.setText(M3);
		assertEquals(0, it.putMessage(put, null));
		// LF line ends and no final line end: the last segment comes back as it was put
		put.setText(M2.replace('\r', '\n').trim());
		assertEquals(0, it.putMessage(put, null));
		// Messages come back in put order, across puts.
		assertEquals(M1 + "--" + M2 + "--" + M3 + "--" + M2 + "--", readAll(it));
		assertEquals("No more messages to return.", env.getLastErrorText());
	}

	@Test
	public void batchFromTheFileAtFileLocation() throws Exception {
		File file = tmp.newFile("batch.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write(BATCH.getBytes("US-ASCII"));
		out.close();
		Environment env = new Environment("Batch");
		env.setOption("MessageFrom", "File");
		env.setOption("FileLocation", file.getPath());
		BatchIterator it = iterator(env);
		assertEquals(M1 + "--" + M2 + "--", readAll(it));
		// After the file is read, disconnect still succeeds.
		assertEquals(0, it.disconnect());
	}

	@Test
	public void mainCountsTheMessagesOfItsFile() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// Run with no arguments, main prints only the count. Standard out is captured here and
			// restored in finally.
			BatchMessageParser.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("3", buf.toString().trim());
	}
}
