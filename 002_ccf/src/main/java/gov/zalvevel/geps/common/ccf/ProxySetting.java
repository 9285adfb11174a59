/*
 * Carries a proxy host and port plus optional credentials, read back through getters; neither
 * constructor checks its arguments.
 */
package gov.zalvevel.geps.common.ccf;

public class ProxySetting {
	private String m_strHost;
	private int m_iPort;
	private boolean m_bNeedAuth;
	private String m_strUserName;
	private String m_strPasswd;
	
	/**
	 * Without authentication, the user name and password are empty strings rather than null.
	 */
	public ProxySetting(String argHost, int argPort) {
		m_strHost = argHost;
		m_iPort = argPort;
		m_bNeedAuth = false;
		m_strUserName = "";
		m_strPasswd = "";
	}
	
	public ProxySetting(String argHost, int argPort, boolean argNeedAuth, String argUser, String argPasswd) {
		m_strHost = argHost;
		m_iPort = argPort;
		m_bNeedAuth = argNeedAuth;
		m_strUserName = argUser;
		m_strPasswd = argPasswd;
	}

	public String getHost() {
		return m_strHost;
	}

	public int getPort() {
		return m_iPort;
	}

	public boolean isNeedAuth() {
		return m_bNeedAuth;
	}

	public String getUserName() {
		return m_strUserName;
	}

	public String getPasswd() {
		return m_strPasswd;
	}
}
