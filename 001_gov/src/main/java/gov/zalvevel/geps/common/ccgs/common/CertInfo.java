/*
 * Snapshot of an X509 certificate's descriptive fields, taken once in the constructor from the
 * certificate's own getters, CertUtil and GovCertificate, then exposed through plain getters and
 * setters. After construction the object keeps no reference to the certificate, so setters change
 * only the stored values, and getSubjectDNValueByKey and toString read whatever was last stored.
 * issuerURL is never filled by the constructor and stays null until setIssuerURL is called.
 */
package gov.zalvevel.geps.common.ccgs.common;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.norvato.CertUtil;

/**
 * 
 * <p>
 * 此類別文件說明：
 * 儲存憑證資訊物件
 * </p>
 *
 *
 */
public class CertInfo {
	private static Logger log = LoggerFactory.getLogger(CertInfo.class);
	private String subjectDN;
	private String issuerDN;
	private Date notBefore;
	private Date notAfter;
	private String serialNumber;
	private String crlDistrbution;
	private String issuerURL;
	private CardType cardType;
	private CertType certType;
	/**
	 * Holds one of GovCertificate's CERT_CHT_* codes and stays 0, its CERT_NO_DEFINE, when no
	 * known type matches or the lookup throws.
	 */
	private int detailType=0;
    private String enterpriseId;
    private String ocsp;
    private String orgOID;
    private String personId;
    private String subjectType;
    private String subjectTypeOID;
	
    

	public int getDetailType() {
		return detailType;
	}

	public void setDetailType(int detailType) {
		this.detailType = detailType;
	}

	/**
     * 根憑證列舉
     */
	public enum CertType {
		/**
		 * UNKNOWN is chosen when CertUtil reports no type, and GTESTCA is chosen from the issuer
		 * DN alone.
		 */
		MOICA(1), MOEACA(2), GCA(3), XCA(4), GTESTCA(5), HCA(6), UNKNOWN(99);

		private int type;

		CertType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}
	
	/**
	 * 正附卡類別列舉
	 * 
	 *
	 */
	public enum CardType {
		/**
		 * UNKNOW is chosen when CertUtil gives no card marking; otherwise CertUtil's text must
		 * equal one of these names after upper-casing.
		 */
		PRIMARY(1), SECONDARY(2), UNKNOW(3);

		private int type;

		CardType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

    /**
     * constructor
     * 
     * @param cert X509 憑證物件
     */
	public CertInfo(X509Certificate cert) {
		subjectDN = cert.getSubjectDN().toString();
		issuerDN = cert.getIssuerDN().toString();
		notBefore = cert.getNotBefore();
		notAfter = cert.getNotAfter();
		// Hex in lower case with no leading zeros, e.g. serial 255 becomes "ff" and 4096 becomes
		// "1000".
		serialNumber = cert.getSerialNumber().toString(16);
		crlDistrbution = CertUtil.getCRLDistributionPoint(cert);
		ocsp = CertUtil.getOCSP(cert);
		String card = CertUtil.getCardType(cert);
		// Upper-casing lets "primary" map to PRIMARY, but any text that is not one of the three
		// names makes valueOf throw IllegalArgumentException out of the constructor.
		cardType = (card == null)?CardType.UNKNOW:CardType.valueOf(card.toUpperCase());
        //政府測試憑證管理中心
		if(issuerDN != null && issuerDN.contains("政府測試憑證管理中心"))
			certType = CertType.GTESTCA;
		else
		{
			// Reached only when the issuer DN lacks the test CA name; this text is not
			// upper-cased, so it must equal an enum name exactly or valueOf throws out of the
			// constructor.
			String cType = CertUtil.getCertType(cert);
			certType = (cType == null)?CertType.UNKNOWN:CertType.valueOf(cType);
		}
		
		//憑證細項類別
		try {
			// A failure while parsing the extension is logged and swallowed so the remaining
			// fields still load; detailType then keeps 0.
			detailType = GovCertificate.getCertType(cert);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex.fillInStackTrace());
		}

		enterpriseId = CertUtil.getEnterpriseId(cert);
        orgOID = CertUtil.getOrgOID(cert);
        personId = CertUtil.getPersonId(cert);
        subjectType = CertUtil.getSubjectType(cert);
        subjectTypeOID = CertUtil.getSubjectTypeOID(cert);
	}

	public CardType getCardType() {
		return cardType;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}

	public CertType getCertType() {
		return certType;
	}

	public void setCertType(CertType certType) {
		this.certType = certType;
	}

	public String getCrlDistrbution() {
		return crlDistrbution;
	}

	public void setCrlDistrbution(String crlDistrbution) {
		this.crlDistrbution = crlDistrbution;
	}

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public String getIssuerURL() {
		return issuerURL;
	}

	public void setIssuerURL(String issuerURL) {
		this.issuerURL = issuerURL;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public String getOcsp() {
		return ocsp;
	}

	public void setOcsp(String ocsp) {
		this.ocsp = ocsp;
	}

	public String getOrgOID() {
		return orgOID;
	}

	public void setOrgOID(String orgOID) {
		this.orgOID = orgOID;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	/**
	 * 取得Subject DN中 某欄位的值
	 * 
	 * @param key
	 *            欲取得值的Key值
	 * @return 對應 Key 對應的值。
	 */
	public String getSubjectDNValueByKey(String key) {
		// Null is returned for a null or empty DN and also when no component carries the key.
		String value = null;
		if (subjectDN == null || subjectDN.equals(""))
			return value;
		else {
			String strTmp;
			// Splits on every comma and trims, so "CN=Alice, OU=Dept, C=TW" with key "OU" gives
			// "Dept"; the match is case-sensitive and the first match wins.
			String[] arrString = subjectDN.split(",");
			for (String string : arrString) {
				strTmp = string.trim();
				if (strTmp.startsWith(key + "=")) {
					// Keeps only the text between the first and second '=', so a value that itself
					// contains '=' is cut there.
					value = strTmp.split("=")[1];
					break;
				}
			}
		}
		return value;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public String getSubjectType() {
		return subjectType;
	}

	public void setSubjectType(String subjectType) {
		this.subjectType = subjectType;
	}

	public String getSubjectTypeOID() {
		return subjectTypeOID;
	}

	public void setSubjectTypeOID(String subjectTypeOID) {
		this.subjectTypeOID = subjectTypeOID;
	}

	@Override
	public String toString() {
		// A new SimpleDateFormat per call because that class is not thread-safe; dates print as
		// yyyy/MM/dd without time.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		StringBuffer buf = new StringBuffer();
		buf.append("主體DN:");
		buf.append(subjectDN);
		buf.append("\n");
		buf.append("發行者DN:" + issuerDN);
		buf.append("\n");
		buf.append("憑證有效日期起始:");
		// Formatting needs notBefore, notAfter, cardType and certType to be non-null; the
		// constructor sets all four, but setters can replace them with null.
		buf.append(df.format(notBefore));
		buf.append("\n");
		buf.append("憑證有效日期結束:");
		buf.append(df.format(notAfter));
		buf.append("\n");
		buf.append("憑證序號SN:");
		buf.append(serialNumber);
		buf.append("\n");
		buf.append("CRL發佈點:");
		buf.append(crlDistrbution);
		buf.append("\n");
		buf.append("發行者憑證發佈點IssuerURL:");
		buf.append(issuerURL);
		buf.append("\n");
		buf.append("正附卡註記:");
		buf.append(cardType.toString());
		buf.append("\n");
		buf.append("憑證種類:");
		buf.append(certType.toString());
		buf.append("\n");
		buf.append("企業統一編號:");
		buf.append(enterpriseId);
		buf.append("\n");
		buf.append("OCSP發佈點:");
		buf.append(ocsp);
		buf.append("\n");
		buf.append("組織OID:");
		buf.append(orgOID);
		buf.append("\n");
		buf.append("身份證末四碼");
		buf.append(personId);
		buf.append("\n");
		buf.append("主體形式:");
		buf.append(subjectType);
		buf.append("\n");
		buf.append("主體OID:");
		buf.append(subjectTypeOID);
		buf.append("\n");
		return buf.toString();
	}
}
