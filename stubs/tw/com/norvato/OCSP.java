/*
 * STAND-IN for the card vendor's PKCS#11 toolkit (tw.com.norvato), which can't be had:
 * asks the OCSP responder that the certificate's AIA names for its status, with a real OCSP
 * request over HTTP (BouncyCastle). The issuer is identified from the certificate alone: the
 * hash of its issuer name and its authority key identifier (the hash of the issuer's key).
 * Returns 0 (good), 1 (revoked), 2 (unknown) or -1 (no answer).
 */
package tw.com.norvato;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.util.io.Streams;

public class OCSP {

    private static final int GOOD = 0;
    private static final int REVOKED = 1;
    private static final int UNKNOWN = 2;
    private static final int NO_ANSWER = -1;

    public static int checkStatus(X509Certificate cert) {
        try {
            String url = CertUtil.getOCSP(cert);
            byte[] aki = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
            if (url == null || aki == null) {
                return NO_ANSWER;
            }
            byte[] keyHash = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(aki).getOctets())
                    .getKeyIdentifier();
            byte[] nameHash = MessageDigest.getInstance("SHA-1").digest(cert.getIssuerX500Principal().getEncoded());
            CertificateID id = new CertificateID(new CertID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1),
                    new DEROctetString(nameHash), new DEROctetString(keyHash), new ASN1Integer(cert.getSerialNumber())));
            byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();

            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/ocsp-request");
            OutputStream out = http.getOutputStream();
            out.write(request);
            out.close();
            InputStream in = http.getInputStream();
            OCSPResp response = new OCSPResp(Streams.readAll(in));
            in.close();
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                return NO_ANSWER;
            }
            for (SingleResp single : ((BasicOCSPResp) response.getResponseObject()).getResponses()) {
                if (single.getCertID().equals(id)) {
                    Object status = single.getCertStatus();
                    return status == CertificateStatus.GOOD ? GOOD : (status instanceof RevokedStatus ? REVOKED : UNKNOWN);
                }
            }
            return NO_ANSWER;
        } catch (Exception e) {
            return NO_ANSWER;
        }
    }
}
