package co.alvalia.LibAnySSL;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

// Fetches through Main from servers on 127.0.0.1. The HTTPS one holds a self-signed certificate
// for other.invalid, made with: keytool -genkeypair -keyalg RSA -dname CN=other.invalid
// -validity 36500 -storetype PKCS12 -keystore other.invalid.p12 -storepass password
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Set by start; every test here calls start before stop uses it.
	 */
	private HttpServer server;

	@After
	public void stop() {
		// ShadowLog.stream is static, so the slow stream set in statusOutside2xxGivesError would
		// otherwise slow later tests.
		ShadowLog.stream = null;
		server.stop(0);
	}

	private String start(HttpServer created, String scheme) {
		server = created;
		server.createContext("/page", exchange -> {
			// The body is 23 bytes: 11 for the first line and 12 for the second. This length goes
			// into Content-Length, and closing the stream ends the exchange.
			byte[] body = "first line\nsecond line\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return scheme + "://127.0.0.1:" + server.getAddress().getPort();
	}

	private String startHttp() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
	}

	// Waits as a caller does, until the result is no longer null
	private static String fetch(Main main, String url) throws Exception {
		main.GETRequest(url);
		// Polls at most 1000 times with 10 ms between polls, about 10 s in all; if the result is
		// still null, null is returned.
		for (int i = 0; i < 1000 && main.getResponseString() == null; i++) {
			Thread.sleep(10);
		}
		return main.getResponseString();
	}

	@Test
	public void httpsFromServerNoTrustStoreKnows() throws Exception {
		char[] password = "password".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = MainTest.class.getResourceAsStream("/other.invalid.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random fall back to the defaults; only the key managers matter
		// to a server.
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));

		String url = start(https, "https") + "/page";
		assertEquals("first linesecond line", fetch(Main.instance(), url));
	}

	@Test
	public void plainHttp() throws Exception {
		String url = startHttp() + "/page";
		assertEquals("first linesecond line", fetch(Main.instance(), url));
	}

	@Test
	public void statusOutside2xxGivesError() throws Exception {
		String url = startHttp();
		Main main = Main.instance();
		// The first fetch succeeds before the error path is tried on the same instance.
		assertEquals("first linesecond line", fetch(main, url + "/page"));
		// A slow log widens the time between the worker's steps: only the final result may show
		ShadowLog.stream = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// write cannot declare InterruptedException, so the interruption is rethrown
					// unchecked.
					throw new RuntimeException(e);
				}
			}
		});
		// No context matches /missing, so the server answers 404.
		assertEquals("error", fetch(main, url + "/missing"));
	}

}
