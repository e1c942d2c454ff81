package com.altevio.component.hl7.llpcomponent.core;

import com.altevio.component.core.ValidationException;
import com.altevio.component.core.VerticalException;
import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.acknowledgement.GeneralMessageAcknowledgement;
import com.altevio.component.hl7.data.Message;
import com.altevio.component.hl7.exception.MessageSendingTerminatedException;
import com.altevio.component.hl7.llpcomponent.util.LLPCommonUtils;
import com.altevio.component.hl7.llpcomponent.util.LLPKeyGenerator;
import com.altevio.component.hl7.llpcomponent.util.LLPSocket;
import com.altevio.component.hl7.llpcomponent.util.LocalMQ;
import com.altevio.component.hl7.llpcomponent.util.SNPUtil;
import com.altevio.component.hl7.llpcomponent.util.WriteWorker;
import com.altevio.component.hl7.util.CommonUtils;
import com.altevio.component.util.MessageCache;
import com.altevio.component.util.MessageCacheFactory;
import com.altevio.cosmos.component.util.ErrorCode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.HashMap;

import javax.net.ssl.SSLException;

/**
 * This class contains an implementation of LLP Socket (TCP) that is used
 * by both the client and server components. It follows the MLLP protocol.
 * 
 */
public class MLLPSocket extends Thread implements LLPSocket {

  /** Start of transmission character */
  private static final char SOT = '\u000B';

  /** End of transmission characters */
  private static final char[] EOT = {'\u001C', '\r'};

  //AA - Acknowledgement code accept from receiver
  private static final String MLLP_ACCEPT_ACK_CODE = "AA";
  
  private HashMap _messageQueue; //for storing sequence number and associated message key
  /** Input stream for reading */
  private BufferedReader _input;
  /** Output stream for writing */
  private BufferedWriter _output;
  /** Serial number to keep track of messages in the Cache */
  private long _serial;
  /** Next available key in cache */
  private Object _nextKey;
  /** Flag to indicate whether the message-reading process has been started */
  private boolean _receiving;
  /** This is the cache containing the messages */
  private MessageCache _cache;
  private Charset ascii = Charset.forName("US-ASCII");
  
  private boolean _snpEnable;
  private SNPSender snpSender;
  private SNPReceiver snpReceiver;
  
  /** Component type - client or server */
  private String _componentType;  
  private ServerSocket _serverSocket;
  
  private Socket _socket;
  
  private boolean _isConnected = true;
  
  private WriteWorker _writeWorker;
  
  private String sessionHandle;

  /**
   * Constructor for MLLPSocket.  This is used by the server component only.
   * @param _csocket the socket used by this connection
   * @param cacheType the type of cache to be used.  File or Memory
   * @param snpSupport is SNP on
   */
   public MLLPSocket(Socket _csocket, String sessionHandle, String cacheType,         
       boolean snpSupport, ServerSocket ss)
      throws MessageComponentException {
    _socket = _csocket;
    this.sessionHandle = sessionHandle;
    _serverSocket = ss;
    _componentType = "Server";
    _serial = 0;

    try {
      createStreamReader();
      createStreamWriter();
    } catch (MessageComponentException mce) {
      throw mce;
    } catch (Exception e) {
      throw new MessageComponentException(e);
    }

    _nextKey = null;
    _cache = MessageCacheFactory.getInstance().getMessageCache(cacheType);
    _snpEnable = snpSupport;
    _messageQueue = getMessageQueue();
    if (_snpEnable) {
      snpSender = new SNPSender(cacheType, sessionHandle);
      snpReceiver = new SNPReceiver(sessionHandle);
    }
  }

  /**
   * Constructor for MLLPSocket.  This is used by the client component only.
   * @param _csocket the socket used by this component
   * @param snpSupport is SNP on
   */
  public MLLPSocket(Socket _csocket, String sessionHandle, boolean snpSupport)
      throws MessageComponentException {
    _socket = _csocket;
    this.sessionHandle = sessionHandle;
    _componentType = "Client";
    String cacheType = "Memory";  //client always uses in memory instead of persistent
    _cache = MessageCacheFactory.getInstance().getMessageCache(cacheType);
    
    _messageQueue = getMessageQueue();
    try {
      createStreamReader();
      createStreamWriter();
    } catch (MessageComponentException mce) {
      throw mce;
    } catch (Exception e) {
      throw new MessageComponentException(e);
    }
    _snpEnable = snpSupport;
    if (_snpEnable) {
      snpSender = new SNPSender(cacheType, sessionHandle);
      snpReceiver = new SNPReceiver(sessionHandle);
    }
    
  }

  public void run() {
    _writeWorker = null;
    try {
      Message _message = (Message)_cache.get
      (LLPCommonUtils.LOCAL_WRITE_MQ_KEY + "_" + sessionHandle);
      _writeWorker = new WriteWorker ((LocalMQ)_message.getCachedObject(),
          _componentType, this, _cache, sessionHandle);
      _writeWorker.start();
      LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK, 
          "MLLP socket read thread started");
      boolean msgRead;
      while (LLPCommonUtils.isSessionActive(sessionHandle) && _isConnected) {
        msgRead = readMessages();
        if (!msgRead) {
          Thread.sleep(50);
        }
      }
    } catch (InterruptedException iEx) {
      // A client's connection is its session; a server's session outlives one connection.
      if (_componentType.equals("Client"))
        LLPCommonUtils.setSessionActive(sessionHandle, false);
      LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK, 
          "Read thread interrupted.  Exiting");
    } catch (Exception mse) {
      if (_componentType.equals("Client"))
        LLPCommonUtils.setSessionActive(sessionHandle, false);
      LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_READERR, 
          mse.getMessage(), mse);
    }
    cleanUp();
  }

  private HashMap getMessageQueue(){
    HashMap _msgQueue;
    if (_cache.get(LLPCommonUtils.LOCAL_READ_MQ_KEY) == null) {
      _msgQueue = new HashMap();
      _cache.put(LLPCommonUtils.LOCAL_READ_MQ_KEY, new Message(_msgQueue));
    }else{
      Message _msg = (Message)_cache.get(LLPCommonUtils.LOCAL_READ_MQ_KEY);
      _msgQueue = (HashMap)_msg.getCachedObject();
    }   
    return _msgQueue;
  }

  private void addToQueue(Object key, Object messageId){
    _messageQueue.put(key, messageId);
    return;
  }

  /**
   * This method is called to read in the available messages.
   *
   * @return true if at least one message was read
   */
  public boolean readMessages() throws MessageComponentException {
    boolean messageRead = false;
    Message _curMessage = null;
    String _message = new String();
    try {
      while (beginReading()) {
        _message = read();
        LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK, 
            "Message Received from server:  " +  _message);
        endReading (String.valueOf(_message).trim());
        messageRead = true;
      }
    } catch (SSLException e) {
      LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_READERR, 
          "SSL error occurred during read: " + e.getMessage(), e);
      throw new MessageComponentException(e);
    } catch (SocketException e) {
      LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_READERR, 
          "Socket error occurred during read: " + e.getMessage(), e);
      throw new MessageComponentException(e);
    } catch (IOException e) {
      LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_READERR,
        "Possible read timeout : " + e.getMessage());
    }
    return messageRead;
  }

  private String read()
    throws MessageComponentException {
    int ch;
    StringBuffer buffer = new StringBuffer();
    
    try {
      while ((ch = _input.read()) != EOT[0]) {
        if (ch == -1) {
          // the peer closed the connection in the middle of a frame
          throw new MessageComponentException(new MessageSendingTerminatedException());
        }
        if (ch == SOT) {
          buffer.setLength(0);
        } else {
          buffer.append((char)ch);
        }
      }
    } catch (IOException ioe) {
      LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_READERR,
      "Possible read timeout : "
      + ioe.getMessage());
      throw new MessageComponentException(ioe);
    }
    return buffer.toString();
  }

  /**
   * This method is used internally for sync'ing reads. It waits for the
   * start of transmission character.
   *
   * @return true if a message is being received
   * @exception MessageComponentException if the sender terminated the
   * connection while waiting for a message.
   */
  private boolean beginReading()
      throws MessageComponentException, IOException {
    boolean receiving = false;
    int j;
    try {
      System.out.println ("Waiting at begin read");
      while (_input != null) {
        j = _input.read ();
        if (j == -1)
          throw new MessageSendingTerminatedException();

        // Check for SOT (start of transmission) character.
        if (j == SOT) {
          // Indicate that we are now receiving a message
          receiving = true;
          break;
        }
      }
    } catch (MessageSendingTerminatedException mste) {
      LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_READERR, 
          mste.getMessage(), mste);
      throw new MessageComponentException(mste);
    }

    return receiving;
  }

  /**
   * This is used internally to process a received message.
   *
   * @param message the received message
   * @exception MessageComponentException in case of an error occurs during
   * the message processing.
   */
  private void endReading(String message) throws MessageComponentException {
    long _currentSerial = 0;

    if (message.trim().length() == 0) {
      LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_READERR, 
          "Null message recieved - Ignore");
      return;
    }
    
    if (LLPCommonUtils.isAdminShutdownCommand(message)) {
      LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK,
           "Valid Shutdown command received. Starting to shutdown ");
      LLPCommonUtils.setSessionActive(sessionHandle, false);
      cleanUp();
      if (_componentType.equalsIgnoreCase("server")) {
        try {
          _serverSocket.close();
        } catch (IOException e) {
          LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_UNSPECIFIED, 
              e.getMessage(), e);
        }
      }
      return;
    }
    
    if (_snpEnable && SNPUtil.isValidSNPAck(message)) {
      try {
        snpSender.actOnAck(message);
        return;
      } catch (ValidationException e) {
        throw new MessageComponentException(e);
      }
    } else {
      try {
        if (CommonUtils.isACKMessage(message) && 
            CommonUtils.isStdACKMessage(message)) {
          
          Message _msg = (Message)_cache.get(LLPCommonUtils.CACHE_WRITE_REF_MQ_KEY);
          HashMap cacheWriteRefMQ = (HashMap)_msg.getCachedObject();
          cacheWriteRefMQ.put(CommonUtils.getRequestMessageKey(message), message);
          
          return;
        }
      } catch (ValidationException e) {
        throw new MessageComponentException(e);
      }
    }
      
    Message _curMessage = new Message(message);
    String _messageKey = null;
    
    try {
       _messageKey = CommonUtils.getMessageKey(message);
    } catch (ValidationException  e) {
      throw new MessageComponentException(e);
    }
    
    if (!_cache.containsKey (_messageKey)){
      _currentSerial = LLPKeyGenerator.getInstance().getNewSerial();
      _messageQueue.put(String.valueOf(_currentSerial), _messageKey);
    }  
    
     _cache.put (_messageKey, _curMessage); //cache new message
    
    Message _message = (Message)_cache.get(LLPCommonUtils.CACHE_READ_REF_MQ_KEY);
    HashMap cacheReadRefMQ = (HashMap)_message.getCachedObject();
    cacheReadRefMQ.put(_messageKey, this);
    sendACK(message);  //ack back for every message
  }

  public boolean writeMessage(String message) throws MessageComponentException {
  	boolean success = false;
  	if (_snpEnable && !LLPCommonUtils.isAdminShutdownCommand(message)) {
  		if (!SNPUtil.isValidSNPAck(message)) {
  			message = snpSender.createSNPMessage(message);
  		}
  		LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK, 
          "Write msg SNPMessage:"+ message);
    }
    LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK, 
        "Message writing - started");
    try {
      StringBuffer msgbuf = new StringBuffer();
      msgbuf.append(SOT);
      msgbuf.append(message);
      msgbuf.append(EOT);
      _output.write(msgbuf.toString());
      _output.flush();
      success = true;
      LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK, 
          "Message writing - completed");

    } catch (IOException ioEx) {
        throw new MessageComponentException(ioEx);
    }
  	
    return success;
  }
  
  private void createStreamReader() 
  throws MessageComponentException {
    try {
      if (_socket.isConnected() && !_socket.isClosed()) {
        if (_input != null) {
          try {
            _input.close();
          } catch (IOException ex) {
            LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_CLOSERR, 
                "Couldn't close stale socket input stream", ex);
          }
        }
        _input = new BufferedReader(new InputStreamReader(_socket.getInputStream(), ascii));
      }
    } catch (Exception e) {
      throw new MessageComponentException(e);
    }
  }
  
  private void createStreamWriter() 
  throws MessageComponentException {
    try {
      if (_socket.isConnected() && !_socket.isClosed()) {
        if (_output != null) {
          try {
            _output.close();
          } catch (IOException ex) {
            LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_CLOSERR, 
                "Couldn't close stale socket output stream", ex);
          }
        }
        _output = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream(), ascii));
      }
    } catch (Exception e) {
      throw new MessageComponentException(e);
    }
  }
  
  private void sendACK(String message) throws MessageComponentException {
    String _llpACK = null;
    try {
      if (_snpEnable && SNPUtil.isValidSNPMsg(message)) { //incoming message current seq no has been set
        String snpAck = snpReceiver.getACK(message);
        writeMessage(snpAck);
      } else {    //acknowledgement to be sent is standard llp ack
        _llpACK = createACK(message);
        writeMessage(_llpACK);
      }
      
      
    } catch (VerticalException ve) {
      throw new MessageComponentException(ve);
    }
  }
  
  private String createACK(String message) throws MessageComponentException {
    String _ackMessage = null;
    GeneralMessageAcknowledgement ack = new GeneralMessageAcknowledgement();
    try {
      ack.setAckCode(MLLP_ACCEPT_ACK_CODE);
      ack.setNewMessageCntrlId(LLPCommonUtils.getNewMsgControlId(message));
      _ackMessage = ack.generateApplicationACK(message);
    } catch (VerticalException ve) {
      throw new MessageComponentException(ve);
    }
    return _ackMessage;
  }

  public synchronized void cleanUp() {
    try {
      if (!_isConnected) {
        return;
      } 
      _isConnected = false;
      try {
        LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK, 
            "CleanUp:  Interrupting MLLP write thread");
        _writeWorker.interrupt();
      } catch (Exception ex) {
        LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_CLOSERR, 
            "Error stopping write thread: " + ex.getMessage(), ex);
      }
      try {
        LLPCommonUtils.logDebug(sessionHandle, ErrorCode.ERR_OK, 
            "CleanUp:  Interrupting MLLP read thread");
        this.interrupt();
      } catch (Exception ex) {
        LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_CLOSERR, 
            "Error stopping read thread: " + ex.getMessage(), ex);
      }
      _socket.close();
    } catch (Exception e) {
      LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_CLOSERR, 
          "Error closing MLLP socket: " + e.getMessage(), e);
    } finally {
      _input = null;
      _output = null;
      _socket = null;
      _writeWorker = null;
    }      
    
  }

}
