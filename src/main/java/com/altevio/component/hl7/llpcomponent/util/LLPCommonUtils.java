/*
 * Static helpers shared by the LLP component: a registry mapping session handle strings to an
 * Environment and an active flag, logging calls that go through that registry, a TLS context
 * builder and small message checks. A session must be registered with createSession before the
 * logging and status calls do anything. For an unknown handle no entry is found, so logging is
 * skipped and isSessionActive reports false.
 */
package com.altevio.component.hl7.llpcomponent.util;

import com.altevio.component.core.ValidationException;
import com.altevio.component.hl7.util.CommonUtils;
import com.altevio.component.util.ComponentLogger;
import com.altevio.component.util.SecurityUtils;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.util.LogLevel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LLPCommonUtils {

	/**
	 * These keys name shared maps held in the MessageCache; WriteWorker reads message text from
	 * the CACHE_WRITE_MQ_KEY entry and client sockets from the CACHE_READ_REF_MQ_KEY entry.
	 */
	public static final String CACHE_READ_REF_MQ_KEY="CACHE_READ_REF_MQ";
	public static final String LOCAL_READ_MQ_KEY="LOCAL_READ_MQ";
	public static final String CACHE_WRITE_MQ_KEY="CACHE_WRITE_MQ";
	public static final String CACHE_WRITE_REF_MQ_KEY="CACHE_WRITE_REF_MQ";
	public static final String LOCAL_WRITE_MQ_KEY="LOCAL_WRITE_MQ";
	public static final long THREAD_SLEEP_TIME=5000L;
    public static final int READ_TIMEOUT=2000; //2 secs
   
	public static final String[] _sslCipherSuite = {
				"SSL_RSA_WITH_RC4_128_MD5",
				"SSL_RSA_WITH_RC4_128_SHA",
				"SSL_RSA_WITH_DES_CBC_SHA",
				"SSL_RSA_WITH_3DES_EDE_CBC_SHA",		
				"SSL_DHE_RSA_WITH_DES_CBC_SHA",
				"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
				"SSL_DHE_DSS_WITH_DES_CBC_SHA",
				"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
				"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
				"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
				"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
				"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
				"SSL_RSA_WITH_NULL_MD5",
				"SSL_RSA_WITH_NULL_SHA",
				"SSL_DH_anon_WITH_RC4_128_MD5",
				"SSL_DH_anon_WITH_DES_CBC_SHA",
				"SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
				"SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
				"SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
	 };
    

	/**
	 * Private and set only to true here, so logError with a non-null cause also writes that
	 * cause's message to the component log.
	 */
	private static boolean debug = true;

	/**
	 * Keys are handle strings and values are SessionHandle; the map is static, so all threads
	 * share it, and createSession with an existing handle replaces that entry.
	 */
	private static Map sessionMap = new HashMap();

	// sets up an SSLContext from the given private key store and public (trust) key store
	public static SSLContext setupSSLContext( String privateKeyFile, String publicKeyFile, String passcode) throws IOException, GeneralSecurityException {

		
		SSLContext _sslContext = null;		

		// The passcode opens the key store and is passed again to the KeyManagerFactory to unlock
		// its private keys, so both must use the same password.
		KeyStore _privateKeyStore = SecurityUtils.getJKSKeyStore( privateKeyFile, passcode);
		KeyStore _publicKeyStore = SecurityUtils.getJKSKeyStore( publicKeyFile, "public");
			
		SecureRandom _secureRandom = new SecureRandom();
        	
		// set up trust manager and key manager		
		TrustManagerFactory tmf = TrustManagerFactory.getInstance( "SunX509");	
		tmf.init( _publicKeyStore);	 	       			
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( "SunX509");	
		kmf.init( _privateKeyStore, passcode.toCharArray());
				
		_sslContext = SSLContext.getInstance( "TLS");
		// Key managers present this side's certificate and trust managers check the peer against
		// the public store; each call builds a new context.
		_sslContext.init( kmf.getKeyManagers(), tmf.getTrustManagers(), _secureRandom);

		return _sslContext;
    }
	
	public static boolean isAdminShutdownCommand(String message)
	{
		String []fields =CommonUtils.splitField(message);		
		// Expects splitField to yield at least two fields; the match is case-sensitive.
		if((fields[0].equals("ADM")) &&
			(fields[1].equals("SHUTDOWN")))
			return true;
		
		return false;
	}
	
	public static String getNewMsgControlId(String msg) throws ValidationException
	{
		return CommonUtils.getMessageKey(msg);		
	}
	
	public static void logError(String sessionHandle, ErrorCode errorCode, String errorMessage, Throwable cause) 	{
		// The message is recorded on the session first; the cause is written only when the session
		// is known and the cause is non-null.
		logError(sessionHandle, errorCode, errorMessage);
		Environment environment = getSessionEnvironment(sessionHandle);
		if (environment != null && cause != null && debug)	  	{
			ComponentLogger.getInstance().writeToLog(environment, LogLevel.LT_ERROR, errorCode, cause.getMessage());			
		}
	}

	public static void logError(String sessionHandle, ErrorCode errorCode, String errorMessage) 	{
		Environment environment = getSessionEnvironment(sessionHandle);
		// A null message or an unknown handle makes this a no-op.
		if (environment != null && errorMessage != null)	  	{
			environment.setError(LogLevel.LT_ERROR, errorCode, true, errorMessage);
		}
	}

	public static void logDebug(String sessionHandle, ErrorCode errorCode, String errorMessage) 	{
		Environment environment = getSessionEnvironment(sessionHandle);
		if (environment != null && errorMessage != null)	  	{
		  environment.logMessage(LogLevel.LT_DEBUG, errorCode, errorMessage);
		}
	}

	public static void logInfo(String sessionHandle, String logMessage) 	{
		Environment environment = getSessionEnvironment(sessionHandle);
		if (environment != null)	  	{
		  // Unlike the other log calls, the message is not null-checked and is logged with ERR_OK.
		  environment.logMessage(LogLevel.LT_INFO, ErrorCode.ERR_OK, logMessage);
		}
	}

	public static void createSession(String handle, Environment environment) 	{
		sessionMap.put(handle, new SessionHandle(environment));
	}

	public static Environment getSessionEnvironment(String sessionHandle)	{
		Environment env = null;
		SessionHandle sh = (SessionHandle)sessionMap.get(sessionHandle);
		if (sh != null)	{
			env = sh.getEnvironment();
		}

		return env;
	}

	public static void setSessionActive(String sessionHandle, boolean active)	{
		SessionHandle sh = (SessionHandle)sessionMap.get(sessionHandle);
		if (sh != null)	{
			sh.setActive(active);
		}
	}

	public static boolean isSessionActive(String sessionHandle)	{
		// Defaults to false, so a removed or never-created session reads as inactive, which ends
		// WriteWorker loops.
		boolean active = false;
		SessionHandle sh = (SessionHandle)sessionMap.get(sessionHandle);
		if (sh != null)	{
			active = sh.isActive();
		}

		return active;
	}

	public static void removeSession(String sessionHandle) 	{
		sessionMap.remove(sessionHandle);
	}

}
