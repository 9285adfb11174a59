/*
 * A SecureProtocolSocketFactory for Commons HttpClient that builds every TLS socket from the JVM's
 * default SSLSocketFactory. It turns on HTTPS host-name checking on each socket before returning
 * it. Only the overload with a connection timeout connects the socket by hand, so that the timeout
 * from HttpConnectionParams applies; the other overloads let the underlying factory connect.
 * equals and hashCode make all instances of this class equal.
 */
package gov.zalvevel.geps.common.ccf.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * 以 JVM 預設的 SSL context 建立 TLS 連線（信任 JVM 所信任的憑證，並如 HTTPS 檢查憑證上的主機名稱），
 * 並套用 HttpConnectionParams 的連線逾時。
 */
public class FileTransferSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    /**
     * The cast is needed because getDefault is declared to return a plain SocketFactory.
     */
    private SSLSocketFactory getFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /** 交握時如 HTTPS 檢查伺服器憑證上的主機名稱與所連線的主機相符。 */
    private Socket verifyHost(Socket socket) {
        // getSSLParameters returns a copy, so the changed parameters must be set back; they take
        // effect only if set before the handshake.
        SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(parameters);
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        return verifyHost(getFactory().createSocket(host, port, localAddress, localPort));
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        // A null params or a timeout of 0 means no limit and uses the plain overload; a timeout of
        // 30000, for example, takes the manual route below.
        int timeout = (params == null) ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // The socket is created unconnected, so host checking is set before connect starts and
        // connect can take the timeout in milliseconds.
        Socket socket = verifyHost(getFactory().createSocket());
        // Binding first keeps the requested local address and port; connect throws
        // SocketTimeoutException if the timeout runs out.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return verifyHost(getFactory().createSocket(host, port));
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Layers TLS over a socket that is already connected; autoClose decides whether closing
        // the TLS socket also closes the one beneath it.
        return verifyHost(getFactory().createSocket(socket, host, port, autoClose));
    }

    /**
     * Equality is by exact class, so any two instances of this class are equal, but an instance of
     * a subclass is not equal to one of this class.
     */
    public boolean equals(Object obj) {
        return obj != null && obj.getClass().equals(getClass());
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
