package dnw.srvlic.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

public class RSACoder {

	/**
	 * The license issuer's RSA public key, X.509 in Base64 text; it is not shipped with this library.
	 */
	private static final String PUBLIC_KEY_RESOURCE = "/dnw/srvlic/crypto/rsa_public_key.txt";
	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Stays null until initRSAPublicKey succeeds, which must happen before verifySignWithRSA is
	 * called.
	 */
	private static PublicKey publicKey;

	/**
	 * Load the issuer's public key from the classpath
	 * @throws Exception if the resource is missing or holds no valid key
	 */
	public static void initRSAPublicKey() throws Exception {
		InputStream in = RSACoder.class.getResourceAsStream(PUBLIC_KEY_RESOURCE);
		if (in == null) {
			throw new IOException("Can not find the public key resource " + PUBLIC_KEY_RESOURCE);
		}
		Scanner scanner = new Scanner(in, "UTF-8");
		try {
			// The \A delimiter makes next() return the whole resource. All whitespace is removed
			// because the Base64 decoder rejects it. An empty resource throws
			// NoSuchElementException here.
			byte[] keyBytes = Base64Coder.base64Decoder(scanner.useDelimiter("\\A").next().replaceAll("\\s", ""));
			// The field changes only after decoding and key parsing succeed, so a failed load
			// keeps any earlier key.
			publicKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
		} finally {
			scanner.close();
		}
	}

	/**
	 * Verify an SHA1withRSA signature over data with the issuer's public key
	 * @param data
	 * @param sign
	 * @return true if the signature matches
	 * @throws Exception
	 */
	public static boolean verifySignWithRSA(byte[] data, byte[] sign) throws Exception {
		// A fresh Signature per call, since it keeps the bytes fed to update.
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(publicKey);
		signature.update(data);
		return signature.verify(sign);
	}
}
