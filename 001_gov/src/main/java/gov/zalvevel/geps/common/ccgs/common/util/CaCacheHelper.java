/*
 * Keeps one shared table of X509 certificates keyed by string, reached through a lazily created
 * singleton; getInstance creates the table on first use, and setCaCert replaces it wholesale.
 */
package gov.zalvevel.geps.common.ccgs.common.util;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class CaCacheHelper {

	private static Hashtable<String, X509Certificate> caCert;
	private static volatile CaCacheHelper instance;

	private CaCacheHelper() {
	}
	
	public static CaCacheHelper getInstance(){
		if(instance == null){
			synchronized (CaCacheHelper.class) {
				if (instance == null) {
					// The table is built on the first getInstance call, so a table passed to
					// setCaCert before that call is replaced by this empty one.
					caCert = new Hashtable<String, X509Certificate>();
					instance = new CaCacheHelper();
				}
			}
		}
		return instance;
	}
	
	public Hashtable<String, X509Certificate> getCaCert() {
		return caCert;
	}

	public static void setCaCert(Hashtable<String, X509Certificate> caCert) {
		CaCacheHelper.caCert = caCert;
	}
	
	
}
