/*
 * Holds the settings for one TCP endpoint: port, protocol, cache type, SSL key files and passcode,
 * IP filtering, SNP support, component type and target machine. Values come from one of three
 * constructors and can be changed later with setters. The TCPServer constructor reads the getters
 * once and copies the values into its own fields, so changing an instance afterwards does not
 * reach a server already built from it.
 */
package com.altevio.component.hl7.llpcomponent.data;

public class TCPServerArgs
{
    /**
     * Port the server socket binds to, or the port the client socket connects to on the target
     * machine.
     */
    private int _portNumber;
    private String _protocolType;
    /**
     * The client constructor leaves this null, and TCPServer then falls back to the "Memory"
     * cache.
     */
    private String _cacheType;
    private boolean _sslSupport;
    /**
     * TCPServer reads the IP filtering flag and file name only when the component type is
     * "Server".
     */
    private boolean _ipFilteringSupport;
    private String _privateKeyFileName;
    private String _publicKeyFileName;
    private String _ipFilteringFileName;
    private String _passcode;
    private boolean _snpSupport;
    /**
     * Compared after trimming, ignoring case, against "Server" and "Client"; it must not be null,
     * because TCPServer calls trim on it.
     */
    private String _componentType;
    private String _targetMachineName;

    /**
     * Server-side settings: takes a cache type and IP filtering options, while the target machine
     * stays null.
     */
    public TCPServerArgs(int portNumber, String protocolType, String cacheType, boolean sslSupport, String privateKeyFileName, String publicKeyFileName, String ipFilteringFileName, String passcode, boolean ipFilteringSupport, boolean snpSupport, String componentType)
    {
        _portNumber = portNumber;
        _protocolType = protocolType;
        _cacheType = cacheType;
        _sslSupport = sslSupport;
        _privateKeyFileName = privateKeyFileName;
        _publicKeyFileName = publicKeyFileName;
        _ipFilteringFileName = ipFilteringFileName;
        _passcode = passcode;
        _ipFilteringSupport = ipFilteringSupport;
        _snpSupport = snpSupport;
        _componentType = componentType;
    }

    /**
     * Client-side settings: the target machine comes second, before the protocol, and the cache
     * type, IP filtering flag and filtering file keep their defaults of null and false.
     */
    public TCPServerArgs(int portNumber, String targetMachineName, String protocolType, boolean sslSupport, String privateKeyFileName, String publicKeyFileName, String passcode, boolean snpSupport, String componentType)
    {
        _portNumber = portNumber;
        _targetMachineName = targetMachineName;
        _protocolType = protocolType;
        _sslSupport = sslSupport;
        _privateKeyFileName = privateKeyFileName;
        _publicKeyFileName = publicKeyFileName;
        _passcode = passcode;
        _snpSupport = snpSupport;
        _componentType = componentType;
    }

    /**
     * Every field starts at zero, null or false, so a caller must set at least the component type
     * before handing the instance to TCPServer.
     */
    public TCPServerArgs()
    {
        _portNumber = 0;
        _protocolType = null;
        _cacheType = null;
        _sslSupport = false;
        _privateKeyFileName = null;
        _publicKeyFileName = null;
        _ipFilteringFileName = null;
        _passcode = null;
        _ipFilteringSupport = false;
        _snpSupport = false;
        _targetMachineName = null;
        _componentType = null;
    }

    public void setPortNumber(int portNumber)
    {
        _portNumber = portNumber;
    }

    public int getPortNumber()
    {
        return _portNumber;
    }

    public void setProtocolType(String protocolType)
    {
        _protocolType = protocolType;
    }

    public String getProtocolType()
    {
        return _protocolType;
    }

    public void setCacheType(String cacheType)
    {
        _cacheType = cacheType;
    }

    public void setIpFilteringFileName(String ipFilteringFileName)
    {
        _ipFilteringFileName = ipFilteringFileName;
    }

    public String getCacheType()
    {
        return _cacheType;
    }

    public void setSSLSupport(boolean sslSupport)
    {
        _sslSupport = sslSupport;
    }

    public boolean getSSLSupport()
    {
        return _sslSupport;
    }

    public void setPrivateKeyFileName(String serverKeyFileName)
    {
        _privateKeyFileName = serverKeyFileName;
    }

    public String getPrivateKeyFileName()
    {
        return _privateKeyFileName;
    }

    public String getIpFilteringFileName()
    {
        return _ipFilteringFileName;
    }

    public void setPublicKeyFileName(String clientKeyFileName)
    {
        _publicKeyFileName = clientKeyFileName;
    }

    public String getPublicKeyFileName()
    {
        return _publicKeyFileName;
    }

    public void setPassCode(String passcode)
    {
        _passcode = passcode;
    }

    /**
     * Used with both key file names to set up the SSL context when SSL support is on.
     */
    public String getPassCode()
    {
        return _passcode;
    }

    public void setIpFilteringSupport(boolean ipFilteringSupport)
    {
        _ipFilteringSupport = ipFilteringSupport;
    }

    public boolean getIpFilteringSupport()
    {
        return _ipFilteringSupport;
    }

    public void setSnpSupport(boolean snpSupport)
    {
        _snpSupport = snpSupport;
    }

    public boolean getSnpSupport()
    {
        return _snpSupport;
    }

    public void setComponentType(String componentType)
    {
        _componentType = componentType;
    }

    public String getComponentType()
    {
        return _componentType;
    }

    public void setTargetMachineName(String targetMachineName)
    {
        _targetMachineName = targetMachineName;
    }

    public String getTargetMachineName()
    {
        return _targetMachineName;
    }
}
