package solralio.payware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * The app's one way to the gateway: each request XML is posted to the gateway URL and the whole
 * reply comes back for the SAX parsers.
 */
public class HttpFunctions 
{
	/**
	 * Posts xml as text/xml and returns the reply body. Returns null when the exchange fails (no
	 * connection, or an HTTP error status); every caller then shows its network error.
	 */
	public static InputSource DoHttpPostResponse(String url, String xml)
	{
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept", "text/xml");
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setRequestProperty("VMT", "1");
			OutputStream os = conn.getOutputStream();
			os.write(xml.getBytes("UTF-8"));
			os.close();

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) != -1; )
				reply.write(buffer, 0, n);
			is.close();
			return new InputSource(new ByteArrayInputStream(reply.toByteArray()));
		} catch (Exception e) {
			// no reply: null, and the caller shows its network error
		}
		return null;
	}
}
