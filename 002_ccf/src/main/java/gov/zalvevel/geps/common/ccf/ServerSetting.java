/*
 * Holds validated connection settings for a server and builds its base URL from them. Each of the
 * three constructors rejects a null or short host and a low port before storing anything. They
 * differ only in whether a timeout and a cookie are set. getURI and getTimeout derive their values
 * from the stored fields.
 */
package gov.zalvevel.geps.common.ccf;

import gov.zalvevel.geps.common.ccf.core.ConfigDefaultValue;
import gov.zalvevel.geps.common.ccf.exception.InvalidArgumentException;

public class ServerSetting {
	private String m_strHost;
	private int m_iPort;
	private String m_strAppName;
	private boolean m_bUseSSL;
	private ProxySetting m_Proxy;
	private int m_iTimeout;	
	private String m_strCookie;
	
	public ServerSetting(String argHost, int argPort, String argAppName, boolean argUseSSL, ProxySetting argProxy) throws InvalidArgumentException {
		// A host under five characters or a port of five or below throws, so no half-filled object
		// is created; the same checks repeat in each constructor.
		if ( argHost == null || argHost.length() < 5 ) {
			throw new InvalidArgumentException("Invalid Host.");
		} else if ( argPort <= 5 ) {
			throw new InvalidArgumentException("Invalid Port Number.");
		}
		
		m_strHost = argHost;
		m_iPort = argPort;
		m_strAppName = argAppName;
		m_bUseSSL = argUseSSL;
		m_Proxy = argProxy;
		// This -1 comes back from getTimeout unchanged, since only positive values are raised to
		// the minimum.
		m_iTimeout = -1;
	}
	
	public ServerSetting(String argHost, int argPort, String argAppName, boolean argUseSSL, ProxySetting argProxy, int argTimeout) throws InvalidArgumentException {
		if ( argHost == null || argHost.length() < 5 ) {
			throw new InvalidArgumentException("Invalid Host.");
		} else if ( argPort <= 5 ) {
			throw new InvalidArgumentException("Invalid Port Number.");
		}
		
		m_strHost = argHost;
		m_iPort = argPort;
		m_strAppName = argAppName;
		m_bUseSSL = argUseSSL;
		m_Proxy = argProxy;
		m_iTimeout = argTimeout;
	}

	/**
	 * Only this constructor sets the cookie; the other two leave it null.
	 */
	public ServerSetting(String argHost, int argPort, String argAppName, boolean argUseSSL, ProxySetting argProxy, int argTimeout, String strCookie) throws InvalidArgumentException {
        if ( argHost == null || argHost.length() < 5 ) {
            throw new InvalidArgumentException("Invalid Host.");
        } else if ( argPort <= 5 ) {
            throw new InvalidArgumentException("Invalid Port Number.");
        }
        
        m_strHost = argHost;
        m_iPort = argPort;
        m_strAppName = argAppName;
        m_bUseSSL = argUseSSL;
        m_Proxy = argProxy;
        m_iTimeout = argTimeout;
        m_strCookie = strCookie;
    }
	
	public String getURI() {
		String strURL;
		
		if ( m_strAppName == null || m_strAppName.length() == 0 ) {
			strURL = m_strHost+":"+m_iPort+"/";
		} else {
			strURL = m_strHost+":"+m_iPort+"/"+m_strAppName+"/";
		}
		
		if ( m_bUseSSL ) {
			strURL = "https://"+strURL;
		} else {
			strURL = "http://"+strURL;
		}		
		return strURL;
	}
	
	public ProxySetting getProxy() {
		return m_Proxy;
	}

	// Positive timeouts below 5000 are raised to 5000
	public int getTimeout() {
		if (m_iTimeout > 0 && m_iTimeout < ConfigDefaultValue.MinimumSocketTimeout)
			return ConfigDefaultValue.MinimumSocketTimeout;
		else
			return m_iTimeout;
	}

	public String getHost() {
		return m_strHost;
	}

	public int getPort() {
		return m_iPort;
	}

	public boolean isUseSSL() {
		return m_bUseSSL;
	}

   public String getCookie() {
        return m_strCookie;
    }
}
