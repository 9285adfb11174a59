package gov.zalvevel.geps.common.ccgs.common.util;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class CaCacheHelper {

	private static Hashtable<String, X509Certificate> caCert;
	private static CaCacheHelper instance;

	private CaCacheHelper() {
	}
	
	public static CaCacheHelper getInstance(){
		if(instance == null){
			synchronized (CaCacheHelper.class) {
				if (instance == null) {
					instance = new CaCacheHelper();
					caCert = new Hashtable<String, X509Certificate>();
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
