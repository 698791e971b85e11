/*
 * Stands for the Base64 library of package it.sauronsoftware.base64, which no registry here serves.
 * Only the member the app calls (Signature: the signature PNG to Base64 text) is here; the work is
 * handed on to android.util.Base64 (standard alphabet, no line breaks).
 */
package it.sauronsoftware.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64 {

	/** Reads in to its end and writes its bytes to out as Base64 text. Neither stream is closed. */
	public static void encode(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			bytes.write(buffer, 0, n);
		out.write(android.util.Base64.encode(bytes.toByteArray(), android.util.Base64.NO_WRAP));
	}
}
