package co.alvalia.LibAnySSL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// A calling app's part, outside the default test run: mvn -q test -Dtest=Example -Durl=URL
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void fetch() throws Exception {
		ShadowLog.stream = System.out;

		Main main = Main.instance();
		main.GETRequest(System.getProperty("url"));
		for (int i = 0; i < 300 && main.getResponseString() == null; i++) {
			Thread.sleep(100);
		}
		System.out.println("responseString: " + main.getResponseString());
	}

}
