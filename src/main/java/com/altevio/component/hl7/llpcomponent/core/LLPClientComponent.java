/*
 * Connects to a remote LLP server as a queue component, over a plain socket or over an SSL socket
 * built from key files and a passcode named in the environment. connect first runs init to read
 * every option, then opens the socket, retrying on I/O failure, builds a client-mode TCPServer and
 * starts an LLPSocket on that socket. putMessage and getMessage go through the TCPServer, except
 * admin shutdown commands, which are written straight to the LLPSocket. disconnect stops and joins
 * the LLPSocket and drops the session, and initialize registers the listener that adds or removes
 * the SSL key and passcode options.
 */
package com.altevio.component.hl7.llpcomponent.core;

import com.altevio.component.core.ValidationException;
import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.llpcomponent.data.TCPServerArgs;
import com.altevio.component.hl7.llpcomponent.net.TCPServer;
import com.altevio.component.hl7.llpcomponent.util.LLPCommonUtils;
import com.altevio.component.hl7.llpcomponent.util.LLPFactory;
import com.altevio.component.hl7.llpcomponent.util.LLPSocket;
import com.altevio.component.util.CommonUtils;
import com.altevio.cosmos.CosmosException;
import com.altevio.cosmos.component.ConnectionTarget;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.EnvironmentChangeEvent;
import com.altevio.cosmos.component.EnvironmentChangeListener;
import com.altevio.cosmos.component.OptionMetadata;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.QueueComponentBase;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The client side Queue component for the LLP server.
 *
 */
public class LLPClientComponent extends QueueComponentBase implements EnvironmentChangeListener
{
  /**
   * Key under which LLPCommonUtils keeps this component's session, taken from the identity hash
   * code; every log, create and remove call passes it.
   */
  private String _sessionHandle;

  /**
   * Cipher suites enabled on the SSL socket in connect; the array is shared with LLPCommonUtils.
   */
  private static final String _sslCipherSuite[] = LLPCommonUtils._sslCipherSuite;

  private static final String ERR_NULL_MESSAGE = "Null message cannot be sent";

  /**
   * Set by initialize and again by init, so the methods below can use it after either has run.
   */
  private Environment _env;
  private String _targetMachine;
  private int _targetPort;
  /**
   * Extra attempts after the first, so 0 still gives one attempt.
   */
  private int _numberOfRetries;
  private String _protocolType;
  private boolean _snpSupport;
  private boolean _sslSupport;
  private String _serverKeyFileName;
  private String _clientKeyFileName;
  private String _passcode;
  private SSLContext _sslContext;
  /**
   * Non-null from a successful socket open until disconnect; connect treats it as the success
   * flag.
   */
  private Socket _socket;
  private LLPSocket _llpSocket;
  /**
   * Assigned only in connect, so putMessage and getMessage need a connect that got this far.
   */
  private TCPServer _client;
  /**
   * True only after connect reports success; false again after disconnect.
   */
  private boolean _isConnected;

  {
    _sessionHandle = String.valueOf(hashCode());
  }

  /**
   * Runs at the start of every connect, so option changes take effect at the next connect. The
   * session is created here before anything logs to it, and ERR_CONNERR is registered before
   * connect looks it up by name.
   */
  private void init() {
    _env = getEnvironment();
    LLPCommonUtils.createSession(_sessionHandle,_env);

    // Create CLIENT errors
    ErrorCode.addErrorCode("ERR_CONNERR",  77,  "Unable to connect to the Target Machine");

    _targetMachine = _env.getOption("TARGET MACHINE");
    // Integer.parseInt throws NumberFormatException on a missing or non-numeric value, which the
    // catches in connect do not handle.
    _targetPort = Integer.parseInt(_env.getOption("TARGET PORT"));
    _numberOfRetries = Integer.parseInt(_env.getOption("RETRIES"));
    _protocolType = _env.getOption("PROTOCOL TYPE");
    // Boolean.valueOf gives true only for "true" in any case, so a missing or other value means
    // false.
    _snpSupport = Boolean.valueOf(_env.getOption("SNP SUPPORT")).booleanValue();
    _sslSupport = Boolean.valueOf(_env.getOption("SSL SUPPORT")).booleanValue();
    _serverKeyFileName = _env.getOption("SERVER KEY FILE");
    _clientKeyFileName = _env.getOption("CLIENT KEY FILE");
    _passcode = _env.getOption("PASSCODE");
  }

  /**
   * Returns the ERR_OK value on success or the ERR_CONNERR value (77) on failure; only IOException
   * is retried.
   */
  public int connect(ConnectionTarget connectStr)
  {
    int _count = 0;
    TCPServerArgs args = null;

    init(); // get config

    // With RETRIES = 2 the loop allows up to three passes: a successful pass leaves _socket
    // non-null and breaks, a failed connection attempt (IOException) counts and goes round again.
    while(_count <= _numberOfRetries) {
      try {
        // A socket left from an earlier connect is reused rather than opened again; disconnect
        // clears it, so the connect after a disconnect opens a new one.
        if (_socket == null) {
            // The read timeout is set only on the SSL socket, so a plain socket keeps the Socket
            // default of 0, which blocks reads without limit.
            if (_sslSupport) {
                _sslContext = LLPCommonUtils.setupSSLContext(_clientKeyFileName, _serverKeyFileName, _passcode);
                SSLSocketFactory _sslFactory = _sslContext.getSocketFactory();
                SSLSocket _sslSocket = (SSLSocket) _sslFactory.createSocket(_targetMachine, _targetPort);
                _sslSocket.setEnabledCipherSuites(_sslCipherSuite);
                _socket = _sslSocket;
                // Setting a 2 seconds timeout for reading
                _socket.setSoTimeout(LLPCommonUtils.READ_TIMEOUT);
            } else {
                _socket = new Socket(_targetMachine, _targetPort);
            }
            // Linger off means close returns at once instead of waiting to flush unsent data.
            _socket.setSoLinger(false, 0);
        }
      args = new TCPServerArgs(_targetPort, _targetMachine, _protocolType, _sslSupport, _clientKeyFileName, 
                               _serverKeyFileName, _passcode, _snpSupport, "Client");
      _client = new TCPServer(args, _sessionHandle);
      // The LLPSocket wraps the same socket opened above, with the configured protocol type and
      // SNP flag.
      _llpSocket = LLPFactory.getInstance().getSocket(_protocolType, _socket, "none", _snpSupport, null, _sessionHandle);
      // Starts the LLPSocket running; disconnect later waits on it with join.
      _llpSocket.start();
      // Counted even on success, but the check below breaks out first.
      _count++;
      } catch(IOException e) {
        LLPCommonUtils.logError(_sessionHandle, 
                                ErrorCode.getByName("ERR_CONNERR"), 
                                e.getMessage(),
                                e);
        _count++;
      } catch(MessageComponentException e) {
        LLPCommonUtils.logError(_sessionHandle, 
                                ErrorCode.getByName("ERR_CONNERR"), 
                                e.getMessage(),
                                e);
        return ErrorCode.getByName("ERR_CONNERR").getValue();
      } catch (GeneralSecurityException e) {
        LLPCommonUtils.logError(_sessionHandle, 
                                ErrorCode.getByName("ERR_CONNERR"), 
                                e.getMessage(),
                                e);
        return ErrorCode.getByName("ERR_CONNERR").getValue();
      }
      if (_socket != null) {
        break;
      }
    }

    if (_socket != null) {
        _isConnected = true;
        LLPCommonUtils.logInfo(_sessionHandle, "Client connected successfully to the server.");
        return ErrorCode.ERR_OK.getValue();
    }

    // Reached only when every pass threw IOException and left _socket null.
    LLPCommonUtils.logError(_sessionHandle, ErrorCode.getByName("ERR_CONNERR"), "Connection failed", null);
    return ErrorCode.getByName("ERR_CONNERR").getValue();
  }

  public int putMessage(Message message, String queue)
  {
      // Casts without a check, so any Message that is not a TextMessage throws ClassCastException.
      TextMessage _msg = (TextMessage) message;
      try {
          // The error is reset to ERR_OK first, so the code returned at the end is ERR_OK unless
          // something called during this method sets another error on the environment.
          _env.setError(LogLevel.LT_INFO, ErrorCode.ERR_OK, false, "No error");
          String _message = _msg.getText();

          // Whitespace-only text is refused with ERR_WRITERR; for example "  \r" trims to length
          // 0.
          if (_message.trim().length() == 0) {
              LLPCommonUtils.logError(_sessionHandle,
                                      ErrorCode.ERR_WRITERR, 
                                      ERR_NULL_MESSAGE,
                                      null);
              return ErrorCode.ERR_WRITERR.getValue();
          } else if (LLPCommonUtils.isAdminShutdownCommand(_message)) {
              _llpSocket.writeMessage(_message); 
              return ErrorCode.ERR_OK.getValue();
          } else {
              // getStdAck is called with the same text just sent; a ValidationException from
              // either call is reported as ERR_WRITERR.
              _client.putMessage(_message);
              _client.getStdAck(_message);
          }
      } catch (MessageComponentException mce) {
        LLPCommonUtils.logError(_sessionHandle,
                                ErrorCode.ERR_WRITERR,
                                mce.getMessage(),
                                mce);
        return ErrorCode.ERR_WRITERR.getValue();
      } catch (ValidationException e) {
        LLPCommonUtils.logError(_sessionHandle,
                                ErrorCode.ERR_WRITERR,
                                e.getMessage(),
                                e);
        return ErrorCode.ERR_WRITERR.getValue();
      } catch (CosmosException ce) {
          LLPCommonUtils.logError(_sessionHandle,
                                  ErrorCode.ERR_UNSPECIFIED,
                                  ce.getMessage(),
                                  ce);
          return ErrorCode.ERR_UNSPECIFIED.getValue();
      }
      return _env.getLastErrorCode().getValue();
  }

  public int getMessage(Message message, String queue)
  {
      // Fills in the caller's message with the text read by the TCPServer.
      TextMessage _msg = (TextMessage) message;
      String _message = null;

      try {
          _env.setError(LogLevel.LT_INFO, ErrorCode.ERR_OK, false, "No error");
          _message = _client.getMessage();
          // trim strips leading and trailing characters at or below space, including carriage
          // returns and line feeds.
          _msg.setText(_message.toString().trim());
      } catch (MessageComponentException mce) {
          LLPCommonUtils.logError(_sessionHandle,
                                  ErrorCode.ERR_READERR,
                                  mce.getMessage(),
                                  mce);
          return ErrorCode.ERR_READERR.getValue();
      } catch (CosmosException cex) {
          LLPCommonUtils.logError(_sessionHandle,
                                  ErrorCode.ERR_UNSPECIFIED,
                                  cex.getMessage(),
                                  cex);
          return ErrorCode.ERR_UNSPECIFIED.getValue();
      }
      return _env.getLastErrorCode().getValue();
  }

  /**
   * Needs _llpSocket from an earlier connect. The session is marked inactive before cleanUp, and
   * removed only after the join.
   */
  public int disconnect()
  {
    LLPCommonUtils.logDebug(_sessionHandle,
                            ErrorCode.ERR_OK,
                            "Client disconnect:  Cleaning up MLLP worker threads");

    LLPCommonUtils.setSessionActive(_sessionHandle, false);

    _llpSocket.cleanUp();
    // The next connect opens a new connection, once this one's read thread has ended.
    _socket = null;
    try {
        // Waits for the LLPSocket thread to end; if interrupted, disconnect carries on without
        // waiting further.
        _llpSocket.join();
    } catch (InterruptedException iex) {
        // Ignore on shutdown
    }
    _isConnected = false;
    LLPCommonUtils.logDebug(_sessionHandle,
                            ErrorCode.ERR_OK,
                            "Client disconnect:  Completed");
    LLPCommonUtils.removeSession(_sessionHandle);
    return ErrorCode.ERR_OK.getValue();
  }

  public boolean isConnected()
  {
    return _isConnected;
  }

  /**
   * Only drops the session; it does not close the socket or stop the LLPSocket.
   */
  public int destroy()
  {
    LLPCommonUtils.removeSession(_sessionHandle);
    return ErrorCode.ERR_OK.getValue();
  }

  /**
   * OnInit method to check the license of the component.
   *
   * @return Error code as specified in the API reference.
   */
  public int initialize() {
    // The licence check result is returned as the component's own status code.
    int _licenseStatus = 0;
    _env = getEnvironment();
    _env.addEnvironmentChangeListener(this);

    _licenseStatus = CommonUtils.checkLicence("QAQULLPCLNT", _env);        

    return _licenseStatus;
  }

  /**
   * Call back method invoked when Environment change event occurs.
   */
  public void environmentChanged(EnvironmentChangeEvent event) {
    // Only SSL SUPPORT changes are acted on, and the new value is read from the environment, not
    // from the event.
    if (event.getOptionName().equalsIgnoreCase("SSL SUPPORT")) {
      if (Boolean.valueOf(_env.getOption("SSL SUPPORT")).booleanValue()) {
        addSSLChildOptions();
      } else {
        removeSSLChildOptions();
      }
    }
  }

  /**
   * Helper method to add additional SSL options
   * for SSL support.
   */
  private void addSSLChildOptions() {
    // Defines the client key file, server key file and passcode options with the type codes passed
    // here and sets their display aliases.
    OptionMetadata clientKeyOpt = _env.defineOptionMetadata("CLIENT KEY FILE",
                                                            4, null);
    clientKeyOpt.setAlias("Client Private Key File");

    OptionMetadata svrKeyOpt = _env.defineOptionMetadata("SERVER KEY FILE",
                                                         4, null);
    svrKeyOpt.setAlias("Server Public Key File");

    OptionMetadata passcodeOpt = _env.defineOptionMetadata("PASSCODE",
                                                            8, null);
    passcodeOpt.setAlias("Client Passcode");
  }

  /**
   * Helper method to remove all additional options
   * which get added when SSL support.
   */
  private void removeSSLChildOptions() {
    // Removes the same three options that addSSLChildOptions defines.
    _env.removeOptionMetadata("CLIENT KEY FILE", null);
    _env.removeOptionMetadata("SERVER KEY FILE", null);
    _env.removeOptionMetadata("PASSCODE", null);
  }
}
