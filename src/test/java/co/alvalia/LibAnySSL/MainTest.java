package co.alvalia.LibAnySSL;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

// Fetches through Main from servers on 127.0.0.1. The HTTPS one holds a self-signed certificate
// for other.invalid, made with: keytool -genkeypair -keyalg RSA -dname CN=other.invalid
// -validity 36500 -storetype PKCS12 -keystore other.invalid.p12 -storepass password
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	private String start(HttpServer created, String scheme) {
		server = created;
		server.createContext("/page", exchange -> {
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
		return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
	}

	private static String fetch(String url, String expected) throws Exception {
		Main main = Main.instance();
		main.GETRequest(url);
		for (int i = 0; i < 100 && !expected.equals(main.getResponseString()); i++) {
			Thread.sleep(100);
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
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));

		String url = start(https, "https") + "/page";
		assertEquals("first linesecond line", fetch(url, "first linesecond line"));
	}

	@Test
	public void plainHttp() throws Exception {
		String url = startHttp() + "/page";
		assertEquals("first linesecond line", fetch(url, "first linesecond line"));
	}

	@Test
	public void statusOutside2xxGivesError() throws Exception {
		String url = startHttp() + "/missing";
		assertEquals("error", fetch(url, "error"));
	}

}
