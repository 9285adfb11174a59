/*
 * STAND-IN for the card vendor's PKCS#11 toolkit (tw.com.norvato), which can't be had:
 * reads the fields of a government certificate from the certificate itself.
 *
 * Subject directory attributes (2.5.29.9), the extension that GovCertificate also reads:
 *   2.16.886.1.100.2.1    certificate type (OID, first as GovCertificate expects): getSubjectTypeOID, getSubjectType
 *   2.16.886.1.100.2.101  enterprise ID (統一編號):       getEnterpriseId
 *   2.16.886.1.100.2.102  person ID (身份證末四碼):        getPersonId
 *   2.16.886.1.100.2.103  organization OID:               getOrgOID
 *   2.16.886.1.100.2.104  card type, primary or secondary: getCardType
 * The CA (CertInfo.CertType name) comes from the issuer's name; the CRL distribution point and
 * the OCSP URL (authority information access) from their extensions.
 */
package tw.com.norvato;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;

public class CertUtil {

    private static final String OID_CERT_TYPE = "2.16.886.1.100.2.1";
    private static final String OID_ENTERPRISE_ID = "2.16.886.1.100.2.101";
    private static final String OID_PERSON_ID = "2.16.886.1.100.2.102";
    private static final String OID_ORG_OID = "2.16.886.1.100.2.103";
    private static final String OID_CARD_TYPE = "2.16.886.1.100.2.104";

    /** Issuer names of the CAs, by CertInfo.CertType name; GCA last, its name being the shortest. */
    private static final String[][] CAS = {
        {"內政部憑證管理中心", "MOICA"}, {"工商憑證管理中心", "MOEACA"}, {"組織及團體憑證管理中心", "XCA"},
        {"醫事憑證管理中心", "HCA"}, {"政府憑證管理中心", "GCA"}};

    public static String getCRLDistributionPoint(X509Certificate cert) {
        byte[] ext = extension(cert, Extension.cRLDistributionPoints);
        if (ext == null) {
            return null;
        }
        for (DistributionPoint point : CRLDistPoint.getInstance(ext).getDistributionPoints()) {
            DistributionPointName name = point.getDistributionPoint();
            if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                String uri = uri(GeneralNames.getInstance(name.getName()).getNames());
                if (uri != null) {
                    return uri;
                }
            }
        }
        return null;
    }

    public static String getOCSP(X509Certificate cert) {
        byte[] ext = extension(cert, Extension.authorityInfoAccess);
        if (ext == null) {
            return null;
        }
        for (AccessDescription access : AuthorityInformationAccess.getInstance(ext).getAccessDescriptions()) {
            if (AccessDescription.id_ad_ocsp.equals(access.getAccessMethod())) {
                return uri(new GeneralName[] {access.getAccessLocation()});
            }
        }
        return null;
    }

    /** "primary", "secondary" or null. */
    public static String getCardType(X509Certificate cert) {
        return attribute(cert, OID_CARD_TYPE);
    }

    /** The CertInfo.CertType name of the issuing CA, or null. */
    public static String getCertType(X509Certificate cert) {
        String issuer = cert.getIssuerX500Principal().getName();
        for (String[] ca : CAS) {
            if (issuer.contains(ca[0])) {
                return ca[1];
            }
        }
        return null;
    }

    public static String getEnterpriseId(X509Certificate cert) {
        return attribute(cert, OID_ENTERPRISE_ID);
    }

    public static String getOrgOID(X509Certificate cert) {
        return attribute(cert, OID_ORG_OID);
    }

    public static String getPersonId(X509Certificate cert) {
        return attribute(cert, OID_PERSON_ID);
    }

    /** person, organization or server, from the certificate type's arc (2.16.886.1.100.3.x). */
    public static String getSubjectType(X509Certificate cert) {
        String type = getSubjectTypeOID(cert);
        if (type == null) {
            return null;
        }
        String[] names = {"person", "organization", "server"};
        for (int i = 0; i < names.length; i++) {
            if (type.startsWith("2.16.886.1.100.3." + (i + 1) + ".")) {
                return names[i];
            }
        }
        return null;
    }

    public static String getSubjectTypeOID(X509Certificate cert) {
        return attribute(cert, OID_CERT_TYPE);
    }

    private static byte[] extension(X509Certificate cert, ASN1ObjectIdentifier oid) {
        byte[] value = cert.getExtensionValue(oid.getId());
        return (value == null) ? null : ASN1OctetString.getInstance(value).getOctets();
    }

    private static String uri(GeneralName[] names) {
        for (GeneralName name : names) {
            if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                return ((ASN1String) name.getName()).getString();
            }
        }
        return null;
    }

    /** The first value of a subject directory attribute, as text. */
    private static String attribute(X509Certificate cert, String oid) {
        byte[] ext = extension(cert, Extension.subjectDirectoryAttributes);
        if (ext == null) {
            return null;
        }
        for (Object item : SubjectDirectoryAttributes.getInstance(ext).getAttributes()) {
            Attribute attribute = (Attribute) item;
            if (attribute.getAttrType().getId().equals(oid)) {
                ASN1Encodable value = attribute.getAttrValues().getObjectAt(0);
                return (value instanceof ASN1String) ? ((ASN1String) value).getString() : value.toString();
            }
        }
        return null;
    }
}
