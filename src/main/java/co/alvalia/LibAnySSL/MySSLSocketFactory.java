/*
 * Supplies Apache HttpClient with TLS sockets from an SSLContext whose only trust manager never
 * rejects a certificate chain. getNewHttpClient registers this factory for https next to the plain
 * factory for http, and wraps both in a pooled, thread-safe connection manager. That client then
 * calls createSocket, or uses a socket it already has, and passes it to connectSocket to open each
 * connection.
 */
package co.alvalia.LibAnySSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

// An HttpClient socket factory whose TLS accepts any server certificate and any host name
public class MySSLSocketFactory implements LayeredSocketFactory {

	/**
	 * Built once by the constructor from the context below; every socket this factory returns
	 * comes from it.
	 */
	private final javax.net.ssl.SSLSocketFactory sslFactory;

	public MySSLSocketFactory() throws Exception {
		// Neither check method throws, and that is how a trust manager accepts a chain, so every
		// chain passes whatever it holds.
		TrustManager trustAll = new X509TrustManager() {

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};

		SSLContext context = SSLContext.getInstance("TLS");
		// The array holds only trustAll, so it alone decides each server check.
		context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
		sslFactory = context.getSocketFactory();
	}

	public static DefaultHttpClient getNewHttpClient() throws Exception {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", new MySSLSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		// The params are empty, so connect and read timeouts stay at 0, which connectSocket passes
		// on and which means no limit.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	public Socket createSocket() throws IOException {
		return sslFactory.createSocket();
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslFactory.createSocket(socket, host, port, autoClose);
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		// With no socket given, an unconnected one comes from createSocket(); a socket that is
		// passed in must already be an SSLSocket for this cast.
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
		if (localAddress != null || localPort > 0) {
			// Runs when a local address is given or localPort is positive; with an address and
			// localPort -1, Math.max gives port 0, so the system picks a free port.
			sslSocket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslSocket;
	}

	public boolean isSecure(Socket sock) {
		// Reports every socket as secure, whatever is passed in.
		return true;
	}

}
