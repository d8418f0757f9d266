package dnw.srvlic.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes the data of the license znodes with a symmetric cipher and a key fixed here, so every
 * client of the cluster reads what another wrote.
 */
public class LicCoder {

	private static final String ALGORITHM = "AES";
	private static final byte[] KEY = new byte[]{'d', 'n', 'w', '.', 's', 'r', 'v', 'l', 'i', 'c', '.', 'z', 'n', 'o', 'd', 'e'};

	/**
	 * Sixteen key bytes give AES-128. Every client must hold this same key, or data one writes
	 * cannot be read by another.
	 */
	private SecretKeySpec key = new SecretKeySpec(KEY, ALGORITHM);

	public byte[] encrypt(byte[] data) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, data);
	}

	/**
	 * A new Cipher per call, since a Cipher holds state between init and doFinal and one coder may
	 * be shared.
	 */
	private byte[] doFinal(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}
}
