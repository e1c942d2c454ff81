/*
 * Takes message IDs from a LocalMQ and writes the matching message text from a MessageCache map to
 * a socket. As a Client it writes through its own LLPSocket; otherwise it finds the client socket
 * registered for the request that the message answers. A failed write is requeued up to the
 * session's RETRIES option, with per-ID counts kept in retryCounts. The loop ends when the session
 * turns inactive or the thread is interrupted while waiting.
 */
package com.altevio.component.hl7.llpcomponent.util;

import com.altevio.component.core.ValidationException;
import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.data.Message;
import com.altevio.component.hl7.llpcomponent.core.MLLPSocket;
import com.altevio.component.hl7.util.CommonUtils;
import com.altevio.component.util.MessageCache;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;

import java.util.HashMap;

public class WriteWorker extends Thread {
	private LocalMQ workQ;
	private String ComponentType;
	private LLPSocket llpRef;
	private MessageCache cache;
	private int retryLimit = 0;
	private String sessionHandle;
	// failed attempts so far per requeued message ID
	private HashMap retryCounts = new HashMap();

	public WriteWorker(LocalMQ msgQ, String compType, LLPSocket llpRef,
			MessageCache cache, String sessionHandle) {
		this.workQ = msgQ;
		this.ComponentType = compType;
		this.llpRef = llpRef;
		this.cache = cache;
		this.sessionHandle = sessionHandle;

		Environment env = LLPCommonUtils.getSessionEnvironment(sessionHandle);
		if (env != null) {
			// RETRIES is read once; an unknown session or a missing or non-numeric option keeps
			// the limit at zero, so a failed message gets a single attempt.
			String retryStr = env.getOption("RETRIES");
			if (retryStr != null) {
				try {
					retryLimit = Integer.parseInt(retryStr.trim());
				} catch (NumberFormatException exc) {
					LLPCommonUtils.logInfo(sessionHandle,
							"Invalid retries value: \"" + retryStr
									+ ".\"  Retries value set to 0.");
				}
			}
		}
	}

	public void run() {
		LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK,
				"Write worker thread starting");

		boolean interrupted = false;
		String msgID = null;
		// a failed message that found the queue full, tried again before new work is taken
		String heldID = null;
		while (!interrupted) {
			// Checked only between messages, so a thread blocked in getWork sees deactivation only
			// after the next item arrives or an interrupt.
			if (!LLPCommonUtils.isSessionActive(sessionHandle)) {
				// Exit if the session is no longer active
				LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK,
						"Write worker thread closing");
				return;
			}

			boolean successfulWrite = false;
			// Set when a branch has already logged a specific error, so the generic send-failed
			// message is not logged as well.
			boolean errorLogged = false;
			try {
				msgID = heldID != null ? heldID : (String) workQ.getWork();
				heldID = null;
			} catch (InterruptedException iEx) {
				LLPCommonUtils
						.logDebug(sessionHandle, ErrorCode.ERR_OK,
								"Write thread interrupted while waiting for new messages to process");
				interrupted = true;
				continue;
			}
			Integer retryCount = (Integer) retryCounts.get(msgID);
			int retries = retryCount == null ? 0 : retryCount.intValue();
			if (ComponentType.equals("Client")) {
				try {
					Message _msg = (Message) cache
							.get(LLPCommonUtils.CACHE_WRITE_MQ_KEY);
					HashMap cacheWriteMQ = (HashMap) _msg
							.getCachedObject();
					
					// The ID is trimmed for this lookup; the other branch uses it as given.
					String msg = (String) cacheWriteMQ.get(msgID.trim());
					
					successfulWrite = llpRef.writeMessage(msg);

				} catch (MessageComponentException e) {
					LLPCommonUtils.logError(sessionHandle,
							ErrorCode.ERR_WRITERR, e.getMessage(), e);
					errorLogged = true;
				
				}

			} else {
				try {
					Message _msg = (Message)cache.get(LLPCommonUtils.CACHE_WRITE_MQ_KEY);
					HashMap cacheWriteMQ = (HashMap)_msg.getCachedObject();
					String msg = (String)cacheWriteMQ.get(msgID);
					// A reply goes back over the connection that delivered its request: the
					// request key taken from the message selects the MLLPSocket stored in the
					// read-reference map.
					String requestMsgID = CommonUtils.getRequestMessageKey(msg);
				    
					Message _refMsg = (Message)cache.get(LLPCommonUtils.CACHE_READ_REF_MQ_KEY);
					HashMap cacheReadRefMQ = (HashMap)_refMsg.getCachedObject();
					MLLPSocket llpClientRef = (MLLPSocket)cacheReadRefMQ.get(requestMsgID);
					if (llpClientRef != null) {
						successfulWrite = llpClientRef.writeMessage(msg);
					} else {
						LLPCommonUtils
							.logError(sessionHandle, ErrorCode.ERR_WRITERR, "Client connection not available to write. Possible wrong MSA:2", null);
						errorLogged = true;
					}
						
				} catch (ValidationException e) {
						LLPCommonUtils
							.logError(sessionHandle, ErrorCode.ERR_WRITERR, e.getMessage(), e);
						errorLogged = true;
				} catch (MessageComponentException e) {
						LLPCommonUtils
							.logError(sessionHandle, ErrorCode.ERR_WRITERR, e.getMessage(), e);
						errorLogged = true;
				}
			}
			// If the message sent failed and the worker thread hasn't been
			// interrupted, requeue the message for processing.
			if (!successfulWrite && !interrupted) {
				if (!errorLogged) {
					LLPCommonUtils.logError(sessionHandle,
							ErrorCode.ERR_WRITERR, "Message send failed.");
				}
				// The check happens before the increment. With retryLimit 2, the first two
				// failures store counts 1 and 2 and requeue; on the third, 2 < 2 is false and the
				// send aborts, which the log reports as retryLimit + 1 attempts.
				if (retries++ < retryLimit) {
					// Retry if have not yet reached the retries limit
					retryCounts.put(msgID, Integer.valueOf(retries));
					LLPCommonUtils.logInfo(sessionHandle,
							"Requeuing message ID " + msgID + " for processing");
					try {
						// Requeued at the tail, so other waiting messages go first; with a full
						// queue it is held instead, as the only consumer must not wait on it.
						if (!workQ.queue.offer(msgID))
							heldID = msgID;
						// Pause 50 milliseconds
						Thread.sleep(50);
					} catch (InterruptedException ex) {
						LLPCommonUtils
								.logError(
										sessionHandle,
										ErrorCode.ERR_WRITERR,
										"Write thread interrupted while requeuing ID "
												+ msgID, null);
						interrupted = true;
						continue;
					}
				} else {
					// Reached the retries limit
					retryCounts.remove(msgID);
					LLPCommonUtils.logError(sessionHandle,
							ErrorCode.ERR_WRITERR, "Sending of message "
									+ msgID + " aborted after "
									+ (retryLimit + 1) + " attempts");
					continue;
				}
			} else if (successfulWrite) {
				// Success clears the retry history and is reported through logError with ERR_OK.
				retryCounts.remove(msgID);
				LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_OK,
						"Message ID " + msgID + " successfully sent.");
			}
		}

	}
}
