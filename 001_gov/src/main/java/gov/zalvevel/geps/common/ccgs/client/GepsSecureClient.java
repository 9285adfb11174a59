package gov.zalvevel.geps.common.ccgs.client;

import gov.zalvevel.geps.common.ccgs.common.CertInfo;
import gov.zalvevel.geps.common.ccgs.common.Errors;

import java.security.cert.X509Certificate;

public interface GepsSecureClient {

    /**
     * 加密金鑰編號
     */
    public int ID_ENCRYPT = 1;
    /**
     * 簽章金鑰編號
     */
    public int ID_SIGN = 2;
    /**
     * Values for the hash argument of signOnlyWithHash; the implementations pass them unchanged to
     * the signing helper.
     */
    public int HASH_MD5 = 1;
    public int HASH_SHA1 = 2;

    /**
     * 檢測讀卡機是否就緒
     */
    public boolean isTokenPresent(int slotId);
    /**
     * 登入IC 卡
     */
    public boolean login(String pin, int slotId);

    /**
     * 登出
     */
    public void logout();

    /**
     * 以私密金鑰來簽署內容
     *
     * @param data 欲簽署的內容
     *
     * @return 簽署後所得到的簽章
     */
    public String sign(String data);

    /**
     * 以私密金鑰來簽署內容
     *
     * @param byData 欲簽署的內容
     *
     * @return 簽署後所得到的簽章
     */
    public byte[] sign(byte[] byData);

    /**
     * 以私密金鑰來簽署內容
     *
     * @param data 欲簽署的內容
     *
     * @return 簽署後所得到的簽章
     */
    public String signOnlyWithHash(String data, int hash);

    /**
     * The implementations clear the error at the start of most calls, so read it right after the
     * call that returned null or false.
     */
    public Errors getError();

    public X509Certificate[] parseCert(String base64Data);

    public CertInfo[] getCertInfo(String base64Data);

    public String signedEnvelopData(String data, X509Certificate recipient);

    /**
     * 信封
     *
     * @param data 欲加密的內容
     * @param recipient 加密用的公開金鑰 (X509Certificate)
     */
    public String envelopData(String data, X509Certificate recipient);

     /**
     * 信封
     *
     * @param byData 欲加密的內容
     * @param recipient 加密用的公開金鑰 (X509Certificate)
     */
    public byte[] envelopData(byte[] byData, X509Certificate recipient);
    public String decryptEnvelopData(String base64Data);
    public byte[] decryptEnvelopData(byte[] byData);

    /**
     * certSel takes ID_ENCRYPT or ID_SIGN.
     */
    public X509Certificate getTokenCert(int certSel, int slotId);

    public String getTokenSerialNumber(int slotId);

}
