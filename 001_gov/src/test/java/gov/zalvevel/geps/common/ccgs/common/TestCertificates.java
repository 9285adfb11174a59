/*
 * Test helpers for the test PKI. They find the PKI files on the classpath under /pki, read
 * certificates from them, and start a local openssl OCSP responder over those files.
 * startOcspResponder returns only once the responder says it is listening.
 */
package gov.zalvevel.geps.common.ccgs.common;

import gov.zalvevel.geps.common.ccgs.client.GepsSecureClient;
import gov.zalvevel.geps.common.ccgs.client.impl.SoftTokenSecureClientImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;

/** The test PKI: the shipped soft certificate, the test CA, a revoked certificate, and the OCSP responder. */
class TestCertificates {

    /**
     * Returns the signing certificate (ID_SIGN, index 0) from a newly built soft-token client.
     */
    static X509Certificate shipped() {
        return new SoftTokenSecureClientImpl().getTokenCert(GepsSecureClient.ID_SIGN, 0);
    }

    static String pki(String name) throws Exception {
        // Turns the classpath resource into a file-system path, because both the openssl command
        // line and CertHelper take paths; a missing resource gives a null URL and so a
        // NullPointerException.
        return new File(TestCertificates.class.getResource("/pki/" + name).toURI()).getPath();
    }

    static X509Certificate read(String name) throws Exception {
        return new CertHelper().readCertFromFile(pki(name));
    }

    /** Debian's openssl ocsp on port 2560, the responder that the test certificates name. */
    static Process startOcspResponder() throws Exception {
        // Error output is merged into standard output, so the ready line is found whichever stream
        // openssl writes it to.
        Process responder = new ProcessBuilder("openssl", "ocsp", "-port", "2560", "-index", pki("index.txt"),
                "-CA", pki("ca.pem"), "-rsigner", pki("ca.pem"), "-rkey", pki("ca.key")).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(responder.getInputStream()));
        // Reads until the ready line appears; if openssl exits first, the stream ends and control
        // falls through to the exception below.
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.contains("waiting for OCSP client connections")) {
                return responder;
            }
        }
        throw new IllegalStateException("openssl ocsp did not start");
    }
}
