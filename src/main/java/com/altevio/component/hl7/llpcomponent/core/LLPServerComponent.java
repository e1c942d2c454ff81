/*
 * Listens for incoming LLP connections as the server-side queue component. connect creates the
 * session, reads the port, SSL, SNP and IP-filtering options, packs them into server-mode
 * TCPServerArgs and starts a TCPServer, through which getMessage and putMessage then pass text.
 * disconnect closes and joins that server, then removes the session. initialize must run first: it
 * sets the environment and registers environmentChanged, which adds or removes the SSL key and
 * passcode options and the IP file option as their switches change. When SSL options are added,
 * the existing IP-filtering options are taken out and defined again after them, keeping their
 * alias, type and value.
 */
package com.altevio.component.hl7.llpcomponent.core;

import com.altevio.component.core.ValidationException;
import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.llpcomponent.data.TCPServerArgs;
import com.altevio.component.hl7.llpcomponent.net.TCPServer;
import com.altevio.component.hl7.llpcomponent.util.LLPCommonUtils;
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

/**
 * The server side Incoming Queue component for the edge component
 * for the LLP protocol.
 *
 */
public class LLPServerComponent extends QueueComponentBase implements EnvironmentChangeListener
{
  // Component Environment
  private Environment _env;

  // TCP Server Util
  private TCPServer _server;

  // Server Connection Options
  private int _portNumber;

  // SSL Support options
  private boolean _sslSupport;
  /**
   * Assigned only while SSL SUPPORT is true, so after SSL is turned off these keep their earlier
   * values and still go into TCPServerArgs.
   */
  private String _serverKeyFileName;
  private String _clientKeyFileName;
  private String _passcode;

  // IP Filtering options
  private boolean _ipFilteringSupport;
  /**
   * Assigned only while IP filtering is on, so it too can hold an earlier value.
   */
  private String _ipFilteringFileName;

  // SNP option
  private boolean _snpSupport;

  /**
   * True once the TCPServer has been started, false again from disconnect.
   */
  private boolean _isConnected; 

  /**
   * Constant for null message sent
   */
  private static final String ERR_NULL_MESSAGE = "Null message cannot be sent";

  /**
   * Key under which LLPCommonUtils keeps this component's session, set in the initializer block
   * from the identity hash code.
   */
  private String _sessionHandle;

  {
    _sessionHandle = String.valueOf(hashCode());
  }
  

  /**
   * Uses _env before setting it, so initialize must already have run. Only
   * MessageComponentException is caught; a bad PORT NUMBER throws NumberFormatException out of
   * connect.
   */
  public int connect(ConnectionTarget target)
  {
    try {
      LLPCommonUtils.createSession(_sessionHandle,_env);
      LLPCommonUtils.logInfo(_sessionHandle, "-- Starting the LLP Server Component --");
      // If the session is not active right after createSession, connect sets ERR_CREATERR on the
      // environment and returns it without reading options.
      if(!LLPCommonUtils.isSessionActive(_sessionHandle)) {
        _env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_CREATERR, true, "Connection closed");
        return ErrorCode.ERR_CREATERR.getValue();
      } else {
       // Parsed only after the session check, so an inactive session fails before PORT NUMBER is
       // read.
       _portNumber = Integer.parseInt(_env.getOption("PORT NUMBER"));
        LLPCommonUtils.logInfo(_sessionHandle, "\t--> Port Number setup to " + _portNumber);
      }

      setupSSLSupport();
      LLPCommonUtils.logInfo(_sessionHandle, "\t--> SSL setup completed");

      _snpSupport = Boolean.valueOf(_env.getOption("SNP SUPPORT")).booleanValue();
      LLPCommonUtils.logInfo(_sessionHandle, "\t--> SNP setup completed");

      setupIPFilteringSupport();
      LLPCommonUtils.logInfo(_sessionHandle, "\t--> IP Filtering setup completed");

      // This constructor form also takes cache type, IP filter file and flag, none of which the
      // client passes; here the server key file comes before the client key file.
      TCPServerArgs _args = new TCPServerArgs(_portNumber,
                                              _env.getOption("PROTOCOL TYPE"),
                                              _env.getOption("CACHE TYPE"),
                                              _sslSupport,
                                              _serverKeyFileName,
                                              _clientKeyFileName,
                                              _ipFilteringFileName,
                                              _passcode,
                                              _ipFilteringSupport,
                                              _snpSupport,
                                              "Server");

      _server = new TCPServer(_args, _sessionHandle);
      // Starts the TCPServer running; disconnect later closes it and waits with join.
      _server.start();
      LLPCommonUtils.logInfo(_sessionHandle, "-- LLP Server Component Started --");
      // Set only after start returns without throwing.
      _isConnected = true;
    } catch(MessageComponentException mce) {
      LLPCommonUtils.logError(_sessionHandle,
                        ErrorCode.ERR_CREATERR,
                        mce.getMessage(),
                        mce);
      return ErrorCode.ERR_CREATERR.getValue();
    }
    return ErrorCode.ERR_OK.getValue();
  }

  /**
   * Helper method to setup SSL Support
   */
  private void setupSSLSupport() {
    // Boolean.valueOf gives false for a missing value, which skips reading the key files and
    // passcode.
    _sslSupport = Boolean.valueOf(_env.getOption("SSL SUPPORT")).booleanValue();
    if (_sslSupport) {
      _serverKeyFileName = _env.getOption("SERVER KEY FILE");
      _clientKeyFileName = _env.getOption("CLIENT KEY FILE");
      _passcode = _env.getOption("PASSCODE");
    }
  }
    
  /**
   * Helper method to setup IP Filtering Support
   */
  private void setupIPFilteringSupport() {
    // With filtering off the file name is not read, leaving any earlier value in place.
    _ipFilteringSupport = Boolean.valueOf(_env.getOption("IP FILTERING SUPPORT")).booleanValue();
    if (_ipFilteringSupport) {
      _ipFilteringFileName = _env.getOption("IP FILE NAME");
    }
  }

  public int getMessage(Message message, String queue)
  {
      // Casts without a check, so a Message that is not a TextMessage throws ClassCastException.
      TextMessage _msg = (TextMessage) message;
      String _message = null;

      try {
          _message = _server.getMessage();
          // trim strips leading and trailing control characters and spaces before the text goes
          // back to the caller.
          _msg.setText(_message.toString().trim());
      } catch (MessageComponentException mce) {
          LLPCommonUtils.logError(_sessionHandle,
                                  ErrorCode.ERR_READERR,
                                  mce.getMessage(),
                                  mce);
          return ErrorCode.ERR_READERR.getValue();
      } catch (CosmosException cex) {
          LLPCommonUtils.logError(_sessionHandle,
                                  ErrorCode.ERR_READERR,
                                  cex.getMessage(),
                                  cex);
          return ErrorCode.ERR_UNSPECIFIED.getValue();
      }

      // Unlike the client, no environment error is reset or read here; success always returns
      // ERR_OK.
      return ErrorCode.ERR_OK.getValue();
  }

  /**
   * Has no admin-shutdown path: every non-blank text is sent through the TCPServer.
   */
  public int putMessage(Message message, String queue)
  {
      TextMessage _textMsg    = (TextMessage) message;

      try {
          String _message = _textMsg.getText();
          // Whitespace-only text is refused with ERR_WRITERR before anything is sent.
          if (_message.trim().length() == 0) {
              LLPCommonUtils.logError(_sessionHandle,
                                     ErrorCode.ERR_WRITERR,
                                     ERR_NULL_MESSAGE,
                                     null);
              return ErrorCode.ERR_WRITERR.getValue();
          } 
          // getStdAck is called with the same text just sent; a ValidationException from either
          // call becomes ERR_WRITERR.
          _server.putMessage(_message);
          _server.getStdAck(_message);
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

      // Success returns a fixed ERR_OK, whatever error the environment holds.
      return ErrorCode.ERR_OK.getValue();
  }

  public int disconnect()
  {
    // Needs a TCPServer from a successful connect. The session is marked inactive before close,
    // and removed only after join.
    LLPCommonUtils.setSessionActive(_sessionHandle, false);

    _server.close();
    _isConnected = false;
    try {
        // Waits for the server thread to end; if interrupted, it stops waiting and still removes
        // the session.
        _server.join();
    } catch (InterruptedException iex) {
        // Ignore on shutdown
    }

    LLPCommonUtils.removeSession(_sessionHandle); 
    return ErrorCode.ERR_OK.getValue();
  }

  public boolean isConnected()
  {
    return _isConnected;
  }

  public int destroy()
  {
      // Only drops the session; a running TCPServer is not closed here.
      LLPCommonUtils.removeSession(_sessionHandle); 
      return ErrorCode.ERR_OK.getValue();
  }

  /**
   * OnInit method to check the license of the component.
   *
   * @return Error code as specified in the API reference. 
   */
  public int initialize() {
    int _licenseStatus = 0;

    _env = getEnvironment();
    _env.addEnvironmentChangeListener(this);

    // The licence check result is returned as the component's own status code.
    _licenseStatus = CommonUtils.checkLicence("QAQULLPSRVR", _env);        

    return _licenseStatus;
  }  

  /**
   * Call back method invoked when Environment change event occurs.
   */
  public void environmentChanged(EnvironmentChangeEvent event) {
    // Reacts to SSL SUPPORT and IP FILTERING SUPPORT; the new value is read from the environment,
    // not from the event.
    if (event.getOptionName().equalsIgnoreCase("SSL SUPPORT")) {
      if (Boolean.valueOf(_env.getOption("SSL SUPPORT")).booleanValue()) {
        addSSLChildOptions();
      } else {
        removeSSLChildOptions();
      }
    } else if (event.getOptionName().equalsIgnoreCase("IP FILTERING SUPPORT")) {
      if (Boolean.valueOf(_env.getOption("IP FILTERING SUPPORT")).booleanValue()) {
        addIPChildOption();
      } else {
        removeIPChildOption();
      }

    }
  }

  /**
   * Helper method to add additional SSL options
   * like the key files and passcode.
   */
  private void addSSLChildOptions() {
    // If present, the two IP-filtering options are saved (value, alias, type) and removed here,
    // then defined again after the SSL options so they follow them.
    OptionMetadata ipFileOpt = _env.getOptionMetadata("IP FILE NAME", null);
    OptionMetadata ipEnableOpt = _env.getOptionMetadata("IP FILTERING SUPPORT", null);
    String ipEnableValue = null;
    String ipEnableFullname = null;
    int ipEnableType = 0;
    int ipFileType = 0;
    String ipFileValue = null;
    String ipFileFullname = null;

    if (ipFileOpt != null) {
      ipFileValue = _env.getOption("IP FILE NAME");
      ipFileFullname = ipFileOpt.getAlias();
      ipFileType = ipFileOpt.getType();
      _env.removeOptionMetadata("IP FILE NAME", null); 
    }

    if (ipEnableOpt != null) {
      ipEnableValue = _env.getOption("IP FILTERING SUPPORT");
      // When no value is set, the option's default is kept so it can be set back below.
      if (ipEnableValue == null) {
        ipEnableValue = ipEnableOpt.getDefaultValue();
      } 
      ipEnableFullname = ipEnableOpt.getAlias();
      ipEnableType = ipEnableOpt.getType();
      _env.removeOptionMetadata("IP FILTERING SUPPORT", null); 
    } 
      
    // Type codes 4 and 8 are passed as they stand; the same codes are used by the client component
    // for its matching options.
    OptionMetadata svrKeyOpt = _env.defineOptionMetadata("SERVER KEY FILE",
                                                         4, null);
    svrKeyOpt.setAlias("Server Private Key File");

    OptionMetadata clientKeyOpt = _env.defineOptionMetadata("CLIENT KEY FILE",
                                                            4, null);
    clientKeyOpt.setAlias("Client Public Key File");

    OptionMetadata passcodeOpt = _env.defineOptionMetadata("PASSCODE",
                                                           8, null);
    passcodeOpt.setAlias("Server Passcode");

    if (ipEnableOpt != null) {
      // Freshly defined metadata gets its allowed values here, "true" and "false", before the
      // saved value is set again.
      ipEnableOpt = _env.defineOptionMetadata("IP FILTERING SUPPORT",
                                               ipEnableType, null);
      ipEnableOpt.setAlias(ipEnableFullname);
      ipEnableOpt.addAllowableValue("true", "True");
      ipEnableOpt.addAllowableValue("false", "False");
      _env.setOption("IP FILTERING SUPPORT", ipEnableValue);
    }

    if (ipFileOpt != null) {
      ipFileOpt = _env.defineOptionMetadata("IP FILE NAME",
                                             ipFileType, null);
      ipFileOpt.setAlias(ipFileFullname);

      // A missing saved file name is stored as an empty string rather than left unset.
      if (ipFileValue == null) {
        _env.setOption("IP FILE NAME", "");
      } else {
        _env.setOption("IP FILE NAME", ipFileValue);
      }
    } 
  }

  /**
   * Helper method to remove all additional options
   * which get added when SSL support.
   */
  private void removeSSLChildOptions() {
    _env.removeOptionMetadata("SERVER KEY FILE", null);
    _env.removeOptionMetadata("CLIENT KEY FILE", null);
    _env.removeOptionMetadata("PASSCODE", null);
  }

  /**
   * Helper method to add an additional IP Filtering option.
   */
  private void addIPChildOption() {
    // Defines the option only when absent, so a repeated true event does not define it twice.
    OptionMetadata ipFileOpt = _env.getOptionMetadata("IP FILE NAME", null);
    if (ipFileOpt == null) {
      ipFileOpt = _env.defineOptionMetadata("IP FILE NAME",
                                            4, null);
      ipFileOpt.setAlias("Filtered IP's File");
    }
  }

  /**
   * Helper method to remove IP Filtering option.
   */
  private void removeIPChildOption() {
    // Removes the option only when present, so a repeated false event does nothing.
    OptionMetadata ipFileOpt = _env.getOptionMetadata("IP FILE NAME", null);
    if (ipFileOpt != null) {
      _env.removeOptionMetadata("IP FILE NAME", null);
    }
  }
}
