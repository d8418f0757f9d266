package dnw.srvlic.crypto;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowFishCoder {

	private static final String ALGORITHM = "Blowfish";

	/**
	 * Undo the encryption with each server key in list order: the last key is decrypted first.
	 * @param keys the decoded server keys, sorted
	 * @param data
	 * @return the plain bytes
	 * @throws Exception
	 */
	public static byte[] blowFishDecrypt(List<byte[]> keys, byte[] data) throws Exception {
		byte[] result = data;
		// Keys [A, B] undo B, then A, which matches data encrypted with A first and B second. An
		// empty list returns the data unchanged.
		for (int i = keys.size() - 1; i >= 0; i--) {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			// The bare "Blowfish" name takes the provider's default mode and padding; the
			// encrypting side must use the same.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys.get(i), ALGORITHM));
			result = cipher.doFinal(result);
		}
		return result;
	}
}
