package com.altevio.component.hl7.llpcomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.data.Message;
import com.altevio.component.hl7.llpcomponent.core.LLPClientComponent;
import com.altevio.component.hl7.llpcomponent.core.LLPServerComponent;
import com.altevio.component.hl7.llpcomponent.core.SNPCore;
import com.altevio.component.hl7.llpcomponent.data.TCPServerArgs;
import com.altevio.component.hl7.llpcomponent.net.TCPServer;
import com.altevio.component.hl7.llpcomponent.util.LLPCommonUtils;
import com.altevio.component.hl7.llpcomponent.util.LLPSocket;
import com.altevio.component.hl7.llpcomponent.util.LocalMQ;
import com.altevio.component.hl7.llpcomponent.util.WriteWorker;
import com.altevio.component.hl7.util.CommonUtils;
import com.altevio.component.util.MessageCache;
import com.altevio.component.util.MessageCacheFactory;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.QueueComponentBase;
import com.altevio.cosmos.messaging.TextMessage;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LLPServerComponent and LLPClientComponent over loopback, each started as the engine starts it:
 * options, initialize() (refused by the licence), then connect, putMessage, getMessage, disconnect.
 * Both share the process's Memory cache, so each test takes a free port and its own control ids,
 * reads every message it sends, and disconnects at the end. The SSL test needs the JVM started with
 * -Djava.security.properties=llp-java.security (pom.xml's Surefire argLine).
 */
public class LLPComponentsTest {
	private static final String KEYS = "src/test/resources/llp/";
	private static final String[] NONE = {};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LLPServerComponent server;
	private LLPClientComponent client;
	private int port;

	@After
	public void stop() {
		if (client != null && client.isConnected())
			client.disconnect();
		if (server != null && server.isConnected())
			server.disconnect();
		client = null;
		server = null;
	}

	@Test
	public void plainMllpExchanges() throws Exception {
		start(NONE, NONE);
		for (String id : new String[] {"LLPPLAIN1", "LLPPLAIN2", "LLPPLAIN3"})
			assertArrayEquals(new String[] {request(id), reply(id)}, exchange(id));

		// the server's ACK as a peer reads it
		String[] ack = raw(request("LLPPLAIN4"))[0].split("\r");
		assertEquals("MSA|AA|LLPPLAIN4", ack[1]);
		String[] msh = CommonUtils.splitMSH(ack[0]);
		assertEquals("MSH|^~\\&|SRV|SF|CLI|CF", ack[0].substring(0, 22));
		assertEquals("ACK|LLPPLAIN4|P|2.5", msh[8] + "|" + msh[9] + "|" + msh[10] + "|" + msh[11]);
		assertEquals(request("LLPPLAIN4"), serverMessage());
	}

	@Test
	public void serverOutlivesAConnectionAndTheClientConnectsAgain() throws Exception {
		start(NONE, NONE);
		// a peer of its own is acknowledged and closes its connection
		assertEquals("MSA|AA|LLPAGAIN1", raw(request("LLPAGAIN1"))[0].split("\r")[1]);
		assertEquals(request("LLPAGAIN1"), serverMessage());
		assertArrayEquals(new String[] {request("LLPAGAIN2"), reply("LLPAGAIN2")}, exchange("LLPAGAIN2"));
		// the client disconnects, and its next connect opens a new connection that is served
		client.disconnect();
		assertEquals(0, client.connect(null));
		assertArrayEquals(new String[] {request("LLPAGAIN3"), reply("LLPAGAIN3")}, exchange("LLPAGAIN3"));
	}

	@Test
	public void snpSequenceNumbers() throws Exception {
		String[] snp = {"SNP SUPPORT", "true"};
		start(snp, snp);
		// each sender numbers its messages in MSH-13: -1 first, then 1, 2 ...
		String[] sequence = {"-1", "1", "2"};
		for (int i = 0; i < sequence.length; i++) {
			String[] got = exchange("LLPSNP" + i);
			assertEquals(request("LLPSNP" + i).replaceFirst("\r", "|" + sequence[i] + "|\r"), got[0]);
			assertEquals(sequence[i], CommonUtils.splitMSH(got[1])[12]);
			assertTrue(got[1].endsWith("\rMSA|AA|LLPSNP" + i));
		}

		// a peer's own numbers: the ACK keeps MSH-13 and gives the expected number in MSA-4; a
		// number out of sequence is rejected (AR) with the one expected
		String[] ids = {"LLPSNPR1", "LLPSNPR2", "LLPSNPR3"};
		String[] numbers = {"1", "5", "2"};
		String[] sent = new String[3];
		for (int i = 0; i < 3; i++)
			sent[i] = request(ids[i]).replaceFirst("\r", "|" + numbers[i] + "\r");
		String[] acks = raw(sent);
		String[] msa = {"MSA|AA|LLPSNPR1||1", "MSA|AR|LLPSNPR2||2", "MSA|AA|LLPSNPR3||2"};
		for (int i = 0; i < 3; i++) {
			assertEquals(msa[i], acks[i].split("\r")[1]);
			assertEquals(numbers[i], CommonUtils.splitMSH(acks[i])[12]);
			assertEquals(sent[i], serverMessage());
		}
	}

	@Test
	public void snpCoreNumbersEachMessageAndExpectsTheNext() throws Exception {
		// a client numbers its messages from 0 and a server accepts each in turn; a server whose
		// peer starts with -1 expects 1 next
		SNPCore client = new SNPCore("Client"), server = new SNPCore("Server"), peerServer = new SNPCore("Server");
		String[] peer = {"-1", "1", "2"};
		for (int i = 0; i < 3; i++) {
			String id = "LLPCORE" + i;
			String sent = client.writeMessage(request(id).replaceFirst("\r", "|7\r"));
			assertEquals(request(id).replaceFirst("\r", "|" + (double) i + "\r") + "\r", sent);
			assertEquals("MSA|AA|" + id, server.readMessage(sent).split("\r")[1]);
			assertEquals("MSA|AA|" + id, peerServer.readMessage(request(id).replaceFirst("\r", "|" + peer[i] + "\r")).split("\r")[1]);
		}
	}

	@Test
	public void aFailedWriteIsTriedAgainWhileTheWriteQueueIsFull() throws Exception {
		// the client's write side as its connection runs it, with RETRIES 1: 101 messages for the
		// 100-slot queue, and the first write fails once the queue is full again
		LLPClientComponent component = engine(new LLPClientComponent(), "LLPClient", NONE, "RETRIES", "1");
		String session = String.valueOf(component.hashCode());
		LLPCommonUtils.createSession(session, component.getEnvironment());
		TCPServer writer = new TCPServer(new TCPServerArgs(0, "127.0.0.1", "MLLP", false, null, null, null, false, "Client"), session);
		Thread producer = new Thread(() -> {
			for (int i = 0; i <= 100; i++)
				try {
					writer.putMessage(request("LLPFULL" + i));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
		});
		producer.start();
		waitFor(() -> producer.getState() == Thread.State.WAITING);
		List<String> written = Collections.synchronizedList(new ArrayList<String>());
		LLPSocket connection = new LLPSocket() {
			boolean failed;
			public boolean writeMessage(String message) throws MessageComponentException {
				try {
					producer.join();
				} catch (InterruptedException e) {
					throw new MessageComponentException(e);
				}
				if (failed)
					return written.add(message);
				return !(failed = true);
			}
			public void cleanUp() {}
			public boolean readMessages() { return false; }
			public void start() {}
			public void join() {}
		};
		MessageCache cache = MessageCacheFactory.getInstance().getMessageCache("Memory");
		LocalMQ queue = (LocalMQ) ((Message) cache.get("LOCAL_WRITE_MQ_" + session)).getCachedObject();
		WriteWorker worker = new WriteWorker(queue, "Client", connection, cache, session);
		worker.start();
		try {
			waitFor(() -> written.size() == 101);
		} finally {
			worker.interrupt();
			LLPCommonUtils.removeSession(session);
		}
		assertEquals(request("LLPFULL0"), written.get(0));
	}

	@Test
	public void sslExchanges() throws Exception {
		start(new String[] {"SSL SUPPORT", "true", "SERVER KEY FILE", KEYS + "server.jks",
				"CLIENT KEY FILE", KEYS + "client-public.jks", "PASSCODE", "serverpass"},
			new String[] {"SSL SUPPORT", "true", "CLIENT KEY FILE", KEYS + "client.jks",
				"SERVER KEY FILE", KEYS + "server-public.jks", "PASSCODE", "clientpass"});
		for (String id : new String[] {"LLPSSL1", "LLPSSL2"})
			assertArrayEquals(new String[] {request(id), reply(id)}, exchange(id));
	}

	@Test
	public void ipFilteringServesListedPeersOnly() throws Exception {
		start(ipFilter("10.1.2.3,127.0.0.1"), NONE);
		assertArrayEquals(new String[] {request("LLPIP1"), reply("LLPIP1")}, exchange("LLPIP1"));
		stop();

		// an unlisted peer is closed at once: nothing it sends is acknowledged
		start(ipFilter("10.1.2.3"), NONE);
		assertEquals(ErrorCode.ERR_WRITERR.getValue(), client.putMessage(text(request("LLPIP2")), null));
	}

	@Test
	public void adminShutdownEndsServerSession() throws Exception {
		start(NONE, NONE);
		assertEquals(0, client.putMessage(text("ADM|SHUTDOWN"), null));
		// the components key their session by their hash code
		final String session = String.valueOf(server.hashCode());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !LLPCommonUtils.isSessionActive(session);
			}
		});
		assertEquals(ErrorCode.ERR_READERR.getValue(), server.getMessage(new TextMessage(), null));
		// and the server no longer listens
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws IOException {
				try (Socket s = new Socket("127.0.0.1", port)) {
					return false;
				} catch (ConnectException refused) {
					return true;
				}
			}
		});
	}

	@Test
	public void errorPaths() throws Exception {
		// empty text is refused before anything is sent, on both sides
		LLPClientComponent noServer = engine(new LLPClientComponent(), "LLPClient", NONE,
			"TARGET MACHINE", "127.0.0.1", "TARGET PORT", "" + freePort(), "RETRIES", "2", "PROTOCOL TYPE", "MLLP");
		assertEquals(ErrorCode.ERR_WRITERR.getValue(), noServer.putMessage(text(" "), null));
		assertEquals(ErrorCode.ERR_WRITERR.getValue(),
			engine(new LLPServerComponent(), "LLPServer", NONE).putMessage(text(""), null));

		// nobody listens: each attempt fails, and ERR_CONNERR comes once the retries are spent
		try {
			assertEquals(77, noServer.connect(null));
			assertEquals(77, ErrorCode.getByName("ERR_CONNERR").getValue());
			assertEquals("Connection failed", noServer.getEnvironment().getLastErrorText());
			assertFalse(noServer.isConnected());
		} finally {
			noServer.destroy();
		}
	}

	@Test
	public void sslAndIpOptionsFollowTheirSwitches() {
		Environment env = engine(new LLPServerComponent(), "LLPServer", NONE).getEnvironment();
		env.setOption("IP FILTERING SUPPORT", "true");
		assertEquals("Filtered IP's File", alias(env, "IP FILE NAME"));
		env.setOption("IP FILE NAME", "ips.txt");
		env.setOption("SSL SUPPORT", "true");
		assertEquals("Server Private Key File", alias(env, "SERVER KEY FILE"));
		assertEquals("Client Public Key File", alias(env, "CLIENT KEY FILE"));
		assertEquals("Server Passcode", alias(env, "PASSCODE"));
		// the IP file option is put back after the SSL options, with its alias and value
		assertEquals("Filtered IP's File", alias(env, "IP FILE NAME"));
		assertEquals("ips.txt", env.getOption("IP FILE NAME"));
		env.setOption("SSL SUPPORT", "false");
		env.setOption("IP FILTERING SUPPORT", "false");
		for (String option : new String[] {"SERVER KEY FILE", "CLIENT KEY FILE", "PASSCODE", "IP FILE NAME"})
			assertNull(option, env.getOptionMetadata(option, null));

		env = engine(new LLPClientComponent(), "LLPClient", NONE).getEnvironment();
		env.setOption("SSL SUPPORT", "true");
		assertEquals("Client Private Key File", alias(env, "CLIENT KEY FILE"));
		assertEquals("Server Public Key File", alias(env, "SERVER KEY FILE"));
		assertEquals("Client Passcode", alias(env, "PASSCODE"));
		env.setOption("SSL SUPPORT", "false");
		for (String option : new String[] {"SERVER KEY FILE", "CLIENT KEY FILE", "PASSCODE"})
			assertNull(option, env.getOptionMetadata(option, null));
	}

	// --- helpers ---

	/** As the engine: environment and options, then initialize(), which the licence refuses. */
	private static <T extends QueueComponentBase> T engine(T component, String name, String[] extra, String... options) {
		Environment env = new Environment(name);
		component.setEnvironment(env);
		for (String[] o : new String[][] {options, extra})
			for (int i = 0; i < o.length; i += 2)
				env.setOption(o[i], o[i + 1]);
		assertEquals(ErrorCode.ERR_LICENSING.getValue(), component.initialize());
		return component;
	}

	/** Connects a server on a free port and a client to it, each with its extra options. */
	private void start(String[] serverOptions, String[] clientOptions) throws IOException {
		port = freePort();
		server = engine(new LLPServerComponent(), "LLPServer", serverOptions,
			"PORT NUMBER", "" + port, "PROTOCOL TYPE", "MLLP", "CACHE TYPE", "Memory");
		assertEquals(0, server.connect(null));
		client = engine(new LLPClientComponent(), "LLPClient", clientOptions,
			"TARGET MACHINE", "127.0.0.1", "TARGET PORT", "" + port, "RETRIES", "1", "PROTOCOL TYPE", "MLLP");
		assertEquals(0, client.connect(null));
	}

	/** The client sends a request; the server gets it and replies; the client gets the reply. */
	private String[] exchange(String id) throws Exception {
		assertEquals(0, client.putMessage(text(request(id)), null));
		String atServer = serverMessage();
		assertEquals(0, server.putMessage(text(reply(id)), null));
		TextMessage atClient = new TextMessage();
		assertEquals(0, client.getMessage(atClient, null));
		return new String[] {atServer, atClient.getText()};
	}

	private String serverMessage() throws Exception {
		TextMessage message = new TextMessage();
		assertEquals(0, server.getMessage(message, null));
		return message.getText();
	}

	/** A peer of its own: sends each message in an MLLP frame and reads the frame that answers it. */
	private String[] raw(String... messages) throws IOException {
		String[] answers = new String[messages.length];
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			for (int i = 0; i < messages.length; i++) {
				s.getOutputStream().write(("\u000b" + messages[i] + "\u001c\r").getBytes(StandardCharsets.US_ASCII));
				StringBuilder answer = new StringBuilder();
				for (int c = in.read(); c != 0x1c; c = in.read()) {
					if (c < 0)
						throw new EOFException();
					if (c != 0x0b)
						answer.append((char) c);
				}
				in.read();
				answers[i] = answer.toString();
			}
		}
		return answers;
	}

	private String[] ipFilter(String addresses) throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), addresses.getBytes(StandardCharsets.US_ASCII));
		return new String[] {"IP FILTERING SUPPORT", "true", "IP FILE NAME", file.getPath()};
	}

	private static String request(String id) {
		return "MSH|^~\\&|CLI|CF|SRV|SF|20240101120000||QRY^A19|" + id + "|P|2.5\rQRD|20240101120000|R|I|" + id;
	}

	private static String reply(String id) {
		return "MSH|^~\\&|SRV|SF|CLI|CF|20240101120001||ADR^A19|R" + id + "|P|2.5\rMSA|AA|" + id;
	}

	private static TextMessage text(String body) throws Exception {
		TextMessage message = new TextMessage();
		message.setText(body);
		return message;
	}

	private static String alias(Environment env, String option) {
		return env.getOptionMetadata(option, null).getAlias();
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
