/*
 * STAND-IN for the card vendor's PKCS#11 toolkit (tw.com.norvato), which can't be had:
 * PKCS#7 (CMS) signed data, decoded with BouncyCastle, and the certificates of its signers.
 */
package tw.com.norvato;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Selector;

public class TLSignedData {

    private final List<X509Certificate> m_signers;

    private TLSignedData(List<X509Certificate> signers) {
        m_signers = signers;
    }

    @SuppressWarnings("unchecked")
    public static TLSignedData decode(byte[] data) throws TokenException {
        try {
            CMSSignedData signed = new CMSSignedData(data);
            List<X509Certificate> signers = new ArrayList<X509Certificate>();
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                Collection<X509CertificateHolder> certs =
                        signed.getCertificates().getMatches((Selector<X509CertificateHolder>) signer.getSID());
                if (certs.isEmpty()) {
                    throw new TokenException("No certificate for signer " + signer.getSID().getSerialNumber());
                }
                signers.add(new JcaX509CertificateConverter().getCertificate(certs.iterator().next()));
            }
            return new TLSignedData(signers);
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException("Not PKCS#7 signed data: " + e.getMessage());
        }
    }

    public int getSignerCount() {
        return m_signers.size();
    }

    public X509Certificate getSignerCertificate(int index) {
        return m_signers.get(index);
    }
}
