/*
 * Checks the fields CertInfo reads from the shipped certificate. Also checks how GovCertificate
 * maps a certificate-type OID to its constants. certOfType builds small self-signed certificates
 * that carry only a chosen type OID; CertHelperTest and TokenCardAppletTest reuse it for their own
 * cases.
 */
package gov.zalvevel.geps.common.ccgs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/** CertInfo's fields of the shipped certificate, and the rules they rest on. */
public class CertInfoTest {

    @Test
    public void readsTheShippedCertificate() throws Exception {
        CertInfo info = new CertInfo(TestCertificates.shipped());
        assertEquals(GovCertificate.CERT_CHT_COMPANY, info.getDetailType());
        assertEquals(CertInfo.CardType.SECONDARY, info.getCardType());
        assertEquals(CertInfo.CertType.GTESTCA, info.getCertType());
        assertEquals("1234", info.getPersonId());
        assertEquals("12345678", info.getEnterpriseId());
        assertEquals("2.16.886.101.20003", info.getOrgOID());
        assertEquals("2.16.886.1.100.3.2.2.1.1", info.getSubjectTypeOID());
        assertEquals("organization", info.getSubjectType());
        // Both status URLs in the shipped certificate point at port 2560 on localhost.
        assertEquals("http://localhost:2560/", info.getOcsp());
        assertEquals("http://localhost:2560/gtestca.crl", info.getCrlDistrbution());
    }

    @Test
    public void findsSubjectDnValues() throws Exception {
        CertInfo info = new CertInfo(TestCertificates.shipped());
        assertEquals("採購部", info.getSubjectDNValueByKey("OU"));
        assertEquals("TW", info.getSubjectDNValueByKey("C"));
        // A name attribute that the subject DN does not contain gives null, not an empty string.
        assertNull(info.getSubjectDNValueByKey("EMAILADDRESS"));
    }

    @Test
    public void govCertificateTellsEachType() throws Exception {
        // Each row pairs a type OID with the constant getCertType must return. The last row
        // expects CERT_NO_DEFINE for an OID that differs from all the others.
        Object[][] types = {
            {"2.16.886.1.100.3.1.1", GovCertificate.CERT_CHT_PERSON},
            {"2.16.886.1.100.3.2.2.1.1", GovCertificate.CERT_CHT_COMPANY},
            {"2.16.886.1.100.3.2.3.3.1", GovCertificate.CERT_CHT_BRANCH_COMPANY},
            {"2.16.886.1.100.3.2.1.2", GovCertificate.CERT_CHT_GOVERNMENT_UNIT},
            {"2.16.886.1.100.3.3.1", GovCertificate.CERT_CHT_SERVER},
            {"2.16.886.1.100.3.2.3.1", GovCertificate.CERT_CHT_BUSINESS},
            {"2.16.886.1.100.3.2.11", GovCertificate.CERT_CHT_SCHOOL},
            {"2.16.886.1.100.3.2.2.2.1", GovCertificate.CERT_CHT_JURIDICAL},
            {"2.16.886.1.100.3.2.3.4", GovCertificate.CERT_CHT_FREE_JOB},
            {"2.16.886.1.100.3.2.49", GovCertificate.CERT_CHT_OTHER_GROUP},
            {"2.16.886.1.100.3.2.1.1", GovCertificate.CERT_CHT_AUXILIARY_GOVERNMENT_UNIT},
            {"2.16.886.1.100.3.2.2.2.2", GovCertificate.CERT_CHT_SYNDICATE},
            {"2.16.886.1.100.3.9", GovCertificate.CERT_NO_DEFINE}};
        // One key pair serves every row, since the certificates differ only in their type
        // attribute.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        for (Object[] type : types) {
            // The OID serves as the assertion message so a failure names its row. Casting to
            // Object selects the Object overload of assertEquals.
            assertEquals((String) type[0], type[1], (Object) GovCertificate.getCertType(certOfType(keys, (String) type[0])));
        }
        // A certificate without the subject directory attributes extension also maps to
        // CERT_NO_DEFINE.
        assertEquals(GovCertificate.CERT_NO_DEFINE, GovCertificate.getCertType(certOfType(keys, null)));
    }

    /** A certificate whose subject directory attributes hold only the certificate type. */
    public static X509Certificate certOfType(KeyPair keys, String typeOid) throws Exception {
        // Subject and issuer use the same name and the certificate is signed with its own key, so
        // it is self-signed.
        X500Name name = new X500Name("CN=test");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
        if (typeOid != null) {
            // The type OID is the single value of an attribute of type 2.16.886.1.100.2.1, which
            // is the attribute getCertType reads in the test above.
            Attribute type = new Attribute(new ASN1ObjectIdentifier("2.16.886.1.100.2.1"),
                    new DERSet(new ASN1ObjectIdentifier(typeOid)));
            // The extension is non-critical. When typeOid is null no extension is added, so the
            // certificate has no key usage either.
            builder.addExtension(Extension.subjectDirectoryAttributes, false,
                    new SubjectDirectoryAttributes(new java.util.Vector<Attribute>(java.util.Collections.singletonList(type))));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
