package dnw.srvlic.crypto;

import java.io.IOException;
import java.util.Base64;

public class Base64Coder {

	/**
	 * Decode Base64 text
	 * @param data
	 * @return the decoded bytes
	 * @throws IOException if the text is not Base64
	 */
	public static byte[] base64Decoder(String data) throws IOException {
		try {
			// The basic decoder rejects whitespace and line breaks, so RSACoder strips them first.
			return Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException("Can not decode Base64 text: " + e.getMessage(), e);
		}
	}
}
