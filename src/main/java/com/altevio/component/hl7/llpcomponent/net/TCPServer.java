package com.altevio.component.hl7.llpcomponent.net;

import com.altevio.component.core.ValidationException;
import com.altevio.component.exception.MessageComponentException;
import com.altevio.component.hl7.data.Message;
import com.altevio.component.hl7.llpcomponent.data.TCPServerArgs;
import com.altevio.component.hl7.llpcomponent.util.LLPCommonUtils;
import com.altevio.component.hl7.llpcomponent.util.LLPFactory;
import com.altevio.component.hl7.llpcomponent.util.LLPKeyGenerator;
import com.altevio.component.hl7.llpcomponent.util.LLPSocket;
import com.altevio.component.hl7.llpcomponent.util.LocalMQ;
import com.altevio.component.hl7.util.CommonUtils;
import com.altevio.component.util.MessageCache;
import com.altevio.component.util.MessageCacheFactory;
import com.altevio.cosmos.component.util.ErrorCode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * <p>This class handles the low level TCP socket creation and management. It will be used for both secure and non-secure sockets. Whenever a new
 * client connects, the server spawns a new thread for that connection.</p>
 * <p>It also accepts messages to be written and puts them on the write queue</p>
 *
 */
public class TCPServer extends Thread {

    /**
     * String to store the file separator to be used while storing the ip addresses
     */
    private static String IP_FILE_SEPERATOR = ",";


    /**
     * Both client and server SSL sockets are restricted to this shared cipher list.
     */
    private static final String[] _sslCipherSuite = LLPCommonUtils._sslCipherSuite;

    /**
     * Port Number to which the Server socket or socket is bound
     */
    private int _portNumber;

    /**
     * Name of the target machine to which the client socket is connected to
     */
    private String _targetMachine;

    /**
     * Flag to specify the Communication protocol
     */
    private String _protocolType;

    /**
     * Flag to define the type of cache Memory or Filesystem caching
     */
    private String _cacheType;

    /**
     * Flag to enable SSL support for this connection
     */
    private boolean _sslSupport;

    /**
     * Flag to implement ip filtering for this session
     */
    private boolean _ipFilteringSupport;

    /**
     * local variable to hold the next key that has to be read from the read queue
     */
    private String _nextKey;

    /**
     * Reference to the map that holds all the local keys
     */
    private HashMap _localReadMQ;

    /**
     * Reference to the map that holds all remote keys that are read
     */
    private HashMap _cacheReadRefMQ;

    /**
     * Reference to the map that holds all remote keys that have to be read
     */
    private HashMap _cacheWriteMQ;

    /**
     * Reference to the map that holds all remote keys that are written
     */
    private HashMap _cacheWriteRefMQ;

    /*
    * Reference to the local mq that puts messages on he write queue
    */
    private LocalMQ _localWriteMQ;

    /**
    * Reference to the MessageCache Object
    */
    private MessageCache _cache;

    /**
     * Reference to the secure random generator
     */
    private SecureRandom _secureRandom;

    /**
     *  File that stores this servers private key used for key exchanges for SSL sockets
     */
    private String _privateKeyFileName;

    /**
     * File that stores the client public key for key exchange for this session
     */
    private String _publicKeyFileName;

    /**
     * File that stores the IP address of clients that are allowed to connect to this server
     */
    private String _ipFilteringFileName;

    /**
     * List that stores the list of clients allowed to connect to this server
     */
    private ArrayList _ipList;

    /**
     * String to store the public key password
     */
    private String _passcode;

    /**
     * handle to the key store that stores the private keys
     */
    private KeyStore _serverKeyStore;

    /**
     * handle to the key store that stores the public keys
     */
    private KeyStore _clientKeyStore;

    /**
     * Stores the current ssl context for this session.
     */
    private SSLContext _sslContext;

    /**
     * Reference to notify snp creation and access snp creation methods.
     */
    private boolean _enableSnp;

    /**
     * String to store whether this component is initialized in client mode or server mode
     */
    private String _componentType;

    /**
     * Reference to the current socket or server socket object which this class uses to read/write
     */
    private LLPSocket _llpSocket;

    /**
     * Reference to the logger object used for logging to the log
     */
    private Logger logger;

    /**
     * session handle with which this component was initialized
     */
    private String sessionHandle;

    /**
     * Reference to the server socket object used for listen to the incoming client connections
     */
    private ServerSocket _serverSocket;

    /**
     * Reference to the list of constructed sockets created when a new client connects
     *
     */
    private ArrayList<LLPSocket> _socketList;

    /**
     * constructor to create a llp tcp/ip connection object
     *
     * @param args           connection arguments
     * @param sessionHandle  session handle with which this component was initialized
     * @throws MessageComponentException
     */
    public TCPServer(TCPServerArgs args, String sessionHandle) throws MessageComponentException
    {
        this._componentType = args.getComponentType();
        this._targetMachine = args.getTargetMachineName();
        this._portNumber = args.getPortNumber();
        this._cacheType = args.getCacheType();

        // The client-mode TCPServerArgs constructor leaves the cache type null, so memory caching
        // is the default.
        if (this._cacheType == null)
        {
            this._cacheType = "Memory";
        }

        this._protocolType = args.getProtocolType();
        this._sslSupport = args.getSSLSupport();
        this._privateKeyFileName = args.getPrivateKeyFileName();
        this._publicKeyFileName = args.getPublicKeyFileName();
        this._passcode = args.getPassCode();
        this._enableSnp = args.getSnpSupport();
        this.sessionHandle = sessionHandle;
        this._socketList = new ArrayList<LLPSocket>();

        // IP filtering state is only initialized in server mode; in client mode _ipList stays
        // null.
        if (this._componentType.trim().equalsIgnoreCase("Server"))
        {
            this._ipFilteringSupport = args.getIpFilteringSupport();
            this._ipFilteringFileName = args.getIpFilteringFileName();
            this._ipList = new ArrayList();
            this._nextKey = null;
        }

        this._cache = MessageCacheFactory.getInstance().getMessageCache(_cacheType);
        // Each of these queues is shared through the cache by key and cleared here, so
        // constructing a TCPServer discards entries left by an earlier instance on the same cache.
        this._localReadMQ = createQueue(LLPCommonUtils.LOCAL_READ_MQ_KEY);
        this._cacheReadRefMQ = createQueue(LLPCommonUtils.CACHE_READ_REF_MQ_KEY);
        this._cacheWriteMQ = createQueue(LLPCommonUtils.CACHE_WRITE_MQ_KEY);
        this._cacheWriteRefMQ = createQueue(LLPCommonUtils.CACHE_WRITE_REF_MQ_KEY);
        // The write queue key includes the session handle, so each session gets its own queue and
        // it is not cleared.
        this._localWriteMQ = createLocalQueue(LLPCommonUtils.LOCAL_WRITE_MQ_KEY + "_" + sessionHandle);
        createSocket();
    }

    /**
     * Method to handle the creation of queues.
     *
     * @param _qKey  key to be read from the cache
     * @return cached hashmap or through the newly constructed hashmap
     */
    private HashMap createQueue(String _qKey)
    {
        HashMap _qMap;

        if (_cache.get(_qKey) == null)
        {
            _qMap = new HashMap();
            _cache.put(_qKey, new Message(_qMap));
        } else
        {
            Message _message = (Message) _cache.get(_qKey);
            _qMap = (HashMap) _message.getCachedObject();
        }

        // Runs for both new and cached maps, so an existing queue is always emptied before use.
        _qMap.clear();
        return _qMap;
    }

    /**
     * Method to handle the creation of local message queue.
     *
     * @param  _qKey key to be read from the cache
     * @return cached local queue or the newly constructed local queue
     */
    private LocalMQ createLocalQueue(String _qKey)
    {
        LocalMQ _localMQ;

        if (_cache.get(_qKey) == null)
        {
            _localMQ = new LocalMQ();
            _cache.put(_qKey, new Message(_localMQ));
        } else
        {
            Message _message = (Message) _cache.get(_qKey);
            _localMQ = (LocalMQ) _message.getCachedObject();
        }

        return _localMQ;
    }

    /**
     * implementation of the run method to listen on the server socket
     *
     */
    public void run()
    {
        try
        {
            listen();
        } catch (MessageComponentException ex)
        {

            LLPCommonUtils.logInfo(sessionHandle, "Client connection closed." + ex.getMessage());
        }
    }

    /**
     * method to create the low level tcp server socket; nothing is created in client mode
     *
     * @throws MessageComponentException
     */
    public void createSocket() throws MessageComponentException
    {

        // In client mode the connection is made later by createLLPClientSocket, not here.
        if (this._componentType.trim().equalsIgnoreCase("Client"))
        {
        	return;
        } 
        else
        {
            createServerSocket();
        }
    }

    /**
     * method to create a socket for the client application in case of connect type client
     *
     * @throws MessageComponentException
     */
    public void createLLPClientSocket() throws MessageComponentException
    {
        Socket _socket = getClientSocket();
        LLPFactory _llpFactory = LLPFactory.getInstance();
        // Passes "none" as the cache type and the server socket, which is null in client mode.
        _llpSocket = _llpFactory.getSocket(_protocolType, _socket, "none", _enableSnp, _serverSocket, sessionHandle);
    }

    /**
     * method to create a server socket
     * loads the allowed ip addresses if ip filtering is enabled
     *
     * @throws MessageComponentException
     */
    public void createServerSocket() throws MessageComponentException
    {
        try
        {
            // The allowed list must be loaded before the server socket exists, so no connection is
            // checked against an empty list.
            if (_ipFilteringSupport)
            {
                setIpList();
            }

            _serverSocket = getServerSocket();
        }

        catch (IOException ioe)
        {
            throw new MessageComponentException(ioe);
        }
    }

    /**
     * method to listen on a server socket and accept connections from client applications and create new threads accordingly
     *
     * @throws MessageComponentException
     */
    public void listen() throws MessageComponentException
    {
        LLPFactory _llpFactory = LLPFactory.getInstance();
        try
        {
            while (true)
            {
                // The session state is checked once per loop pass; accept() blocks, so an inactive
                // session is noticed only after the next connection arrives or the socket is
                // closed.
                if(LLPCommonUtils.isSessionActive(sessionHandle))
                {
                    Socket _socket = _serverSocket.accept();
                    if (_ipFilteringSupport)
                    {
                        String _address = _socket.getInetAddress().getHostAddress();

                        // A rejected peer has its socket closed and is never added to _socketList.
                        if (checkForIP(_address))
                        {
                            LLPSocket _llpSocket = _llpFactory.getSocket(_protocolType, _socket, _cacheType, _enableSnp, _serverSocket, sessionHandle);
                            _llpSocket.start();
                            // Tracked so close() can clean up every accepted connection.
                            _socketList.add(_llpSocket);
                        }
                        else
                        {
                        	LLPCommonUtils.logInfo(sessionHandle,"Unknown peer connection attempted from " + _address + " - Rejected");
                        	_socket.close();
                        }

                    } 
                    else
                    {
                        LLPSocket _llpSocket = _llpFactory.getSocket(_protocolType, _socket, _cacheType, _enableSnp, _serverSocket, sessionHandle);
                        _llpSocket.start();
                        _socketList.add(_llpSocket);
                    }
                }
                else
                {
                    LLPCommonUtils.logInfo(sessionHandle,"Server aborting");
                    // Closes the listener and every accepted socket before leaving the loop.
                    this.close();
                    break;
                }
            }
        } 
        catch (IOException ioe)
        {
            throw new MessageComponentException(ioe);
        }
    }

    /**
     * Method to retrieve the client socket
     * checks if ssl support is needed
     * sets up the certificate information from file provided in the parameters
     * creates a client socket based on this information
     *
     * @return the connected client socket
     * @throws MessageComponentException
     *
     */
    private Socket getClientSocket() throws MessageComponentException
    {
        SSLSocket _sslSocket = null;
        SSLSocketFactory _sslSocketFactory = null;
        Socket _socket = null;
        try
        {
            if (_sslSupport)
            {
                _sslContext = LLPCommonUtils.setupSSLContext(_privateKeyFileName, _publicKeyFileName, _passcode);
                _sslSocketFactory = _sslContext.getSocketFactory();
                _sslSocket = (SSLSocket) _sslSocketFactory.createSocket(_targetMachine, _portNumber);
                _sslSocket.setEnabledCipherSuites(_sslCipherSuite);
                _socket = _sslSocket;
            } else
            {
                _socket = new Socket(_targetMachine, _portNumber);
            }

            return _socket;
        }
        catch (IOException ioe)
        {
            throw new MessageComponentException(ioe);
        }
        catch (GeneralSecurityException gse)
        {
            throw new MessageComponentException(gse);
        }
    }

    /**
     * Method to retrieve the server socket
     * checks if ssl support is needed
     * sets up the certificate information from file provided in the parameters
     * creates a server socket based on this information
     *
     * @return the bound server socket
     * @throws MessageComponentException
     *
     */
    private ServerSocket getServerSocket() throws MessageComponentException
    {
        SSLServerSocket _sslServerSocket = null;
        SSLServerSocketFactory _sslServerSocketFactory = null;
        ServerSocket _serverSocket = null;

        try
        {
            if (_sslSupport)
            {
                _sslContext = LLPCommonUtils.setupSSLContext(_privateKeyFileName, _publicKeyFileName, _passcode);
                _sslServerSocketFactory = _sslContext.getServerSocketFactory();
                _sslServerSocket = (SSLServerSocket) _sslServerSocketFactory.createServerSocket(_portNumber);
                _sslServerSocket.setEnabledCipherSuites(_sslCipherSuite);
                _serverSocket = _sslServerSocket;
            } else
            {
                _serverSocket = new ServerSocket(_portNumber);
            }

            return _serverSocket;
        } catch (IOException ioe)
        {
            throw new MessageComponentException(ioe);
        }
        catch (GeneralSecurityException gse)
        {
            throw new MessageComponentException(gse);
        }
    }

    /**
     * method to put messages in the cache and also add the key in the in-memory queue
     *
     * @param _message  HL7 message to be written into the cache
     */
    public void putMessage(String _message) throws MessageComponentException, ValidationException
    {
        _cacheWriteMQ.put(CommonUtils.getMessageKey(_message).trim(), _message);
        try
        {
            _localWriteMQ.addWork(CommonUtils.getMessageKey(_message).trim());
        }
        catch (InterruptedException iEx)
        {
            throw new MessageComponentException("Thread interrupted while adding HL7 message to write queue", iEx);
        }

    }

	/**
	 * Method to wait for the simple ack of the given message
	 *
	 */
	public String getStdAck(String message) throws ValidationException, MessageComponentException
	{

		// The ack is looked up under this key, which pushToCacheWriteRefMQ in SNPSender fills.
		String msgID = CommonUtils.getMessageKey(message);
		int timeoutCount = 0;
		int accum = 0;
		int sleeptime = 50;
		while (true)
		{
            // Every 5000 ms of sleep counts as one timeout period; after the third period the wait
            // ends, so the limit is about 15 s (300 sleeps of 50 ms).
            if (accum >= 5000L)
			{
				timeoutCount++;
				accum = 0;
			}

			// Checked on every pass so a closed session ends the wait at once, without waiting for
			// the timeout.
			if(!LLPCommonUtils.isSessionActive(sessionHandle))
			{
				throw new MessageComponentException("Connection closed.");
			}

			String ackmsg = (String) _cacheWriteRefMQ.get(msgID);
			if (ackmsg != null)
			{
				return ackmsg;
			}

			if (timeoutCount > 2)
			{
				throw new MessageComponentException("Simple ack timed out.");
			}

			try
			{
				accum += sleeptime;
				Thread.sleep(sleeptime);
			} catch (InterruptedException e)
			{
				throw new MessageComponentException(e);
			}
		}
	}


    /**
     * method to get messages from the in-memory queue and read it from the cache based on the key
     *
     * @return the next message read from the cache
     * @throws MessageComponentException
     */
    public String getMessage() throws MessageComponentException
    {
        String _key = null;
        String _message = null;
        String _nextKey = null;
        Message _msgObj = null;
        int _count = 0;

      	try
		{
			// Polls every 5 s until something arrives; a closed session raises an exception
			// instead of returning null.
			while(_localReadMQ.isEmpty())
			{
				if (!LLPCommonUtils.isSessionActive(sessionHandle))
				{
					throw new MessageComponentException("Connection closed.");
				}

				Thread.sleep(LLPCommonUtils.THREAD_SLEEP_TIME);
			}
		}
		catch(InterruptedException ie)
		{
			throw new MessageComponentException(ie);
		}

        // Messages are read strictly in serial order from the key generator, not in the order the
        // map holds them.
        _nextKey = String.valueOf(LLPKeyGenerator.getInstance().getNextSerial());
		_key = (String)_localReadMQ.get(_nextKey);
		_msgObj = (Message)_cache.get(_key);
		_message = (String)_msgObj.getCachedObject();
		// Removed only after reading, so a failed cache lookup above leaves the entry in place.
		_localReadMQ.remove(_nextKey);

        return _message;
    }

    private void incrementKey()
    {
        int _nextSerial=0;
        _nextSerial = Integer.parseInt(_nextKey);
        _nextSerial++;
        _nextKey=String.valueOf(_nextSerial);
    }

    /**
     * method to remove keys from the queue once processed
     *
     * @param key
     */
    private synchronized void removeFromQueue(Object key)
    {
        _localReadMQ.remove(key);
    }

    /**
     * method to retrieve the IP address from the files provided in the parameters
     *
     */
    private void setIpList() throws IOException
    {
        String[] _list = null;
        StringBuffer buffer = new StringBuffer();
        String line = null;

        try (BufferedReader input = new BufferedReader(new FileReader(this._ipFilteringFileName)))
        {
            while ((line = input.readLine()) != null)
            {
                buffer.append(line);
            }
        }

        // Lines are joined with no separator, so addresses must be comma separated; a newline
        // alone does not separate two entries.
        _list = buffer.toString().split(IP_FILE_SEPERATOR);
        for (int i = 0; i < _list.length; i++)
        {
            this._ipList.add(_list[i]);
        }
    }

    /**
     * method to check if the IP address exists in the the IP address files
     * entries starting with "*." match any address with the same remaining octets
     *
     * @param ipAddress
     * @return boolean, true if address exists else false
     */
    private boolean checkForIP(String ipAddress)
    {
        if (_ipList.contains(ipAddress))
        {
            return true;
        }
        String _subnet = ipAddress.substring(ipAddress.indexOf('.') + 1);

        for (Iterator iter = this._ipList.iterator(); iter.hasNext();)
        {
            String _currentIp = (String) iter.next();
            // An entry such as "*.1.2.3" becomes "1.2.3", matching any first octet; an empty entry
            // would throw here.
            String _partialIp = _currentIp.substring(0, 1);
            if (_partialIp.equals("*"))
            {
                _partialIp = _currentIp.substring(2);
            }

            // Entries without "*" are compared as written, so a full address listed here can also
            // match another address's last three octets.
            if (_subnet.equalsIgnoreCase(_partialIp))
            {
                return true;
            }
        }

        return false;
    }

    public LLPSocket getLLPSocket()
    {
        return _llpSocket;
    }

    public void close() 
    	{
    		try
    		{
    			LLPCommonUtils.logInfo(sessionHandle,"Server shutting down");
    			// Every accepted connection is cleaned up before the listener closes; an
    			// IOException stops the sequence and is only logged.
    			for(LLPSocket llpsocket: _socketList)
                {
                    llpsocket.cleanUp();
    			}
    			_serverSocket.close();
			}
			catch (IOException e)
			{
				LLPCommonUtils.logError(sessionHandle, ErrorCode.ERR_UNSPECIFIED, "Error while closing the server:" + e.getMessage(), e);
			}
			
		}
	}
