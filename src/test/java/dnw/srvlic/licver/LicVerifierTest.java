/*
 * Checks the error codes LicVerifierV2 gives for empty, malformed and unsigned licenses. It also
 * checks that BlowFishCoder undoes layered Blowfish encryption in reverse key order.
 */
package dnw.srvlic.licver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dnw.srvlic.crypto.BlowFishCoder;
import dnw.srvlic.info.LicEnvelope;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.info.v2.LicVeriErrorCodeV2;
import dnw.srvlic.licver.v2.LicVerifierV2;
import dnw.srvlic.utils.LicUtils;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class LicVerifierTest {

	/**
	 * The raw key encrypts the license body, and its Base64 form is the server-key string that the
	 * verifier takes.
	 */
	private static final byte[] KEY = "server-key-one".getBytes();
	private static final String SERVER_KEY = Base64.getEncoder().encodeToString(KEY);

	@Test
	public void refusesEmptyAndUnsignedLicenses() throws Exception {
		// a license encrypted for the server key, with a signature the issuer never made
		LicInfoV2 info = LicInfoV2.getDefaultEvaluationLicenseInfo(System.currentTimeMillis());
		info.setServerKey(SERVER_KEY);
		// The license is layered the way the verifier reads it: the info is serialized and
		// Blowfish-encrypted, wrapped in an envelope, serialized again, then Base64-encoded.
		byte[] envelope = LicUtils.objectToBytes(new LicEnvelope(blowFish(KEY, LicUtils.objectToBytes(info)), new byte[]{1, 2, 3}));
		String license = Base64.getEncoder().encodeToString(envelope);

		// An empty license or a null server key gives E1, and text that is not Base64 gives E2.
		assertEquals(LicVeriErrorCodeV2.E1, LicVerifierV2.getLicenseInfo("", SERVER_KEY, null).getErrorCode());
		assertEquals(LicVeriErrorCodeV2.E1, LicVerifierV2.getLicenseInfo(license, null).getErrorCode());
		assertEquals(LicVeriErrorCodeV2.E2, LicVerifierV2.getLicenseInfo("not Base64!", SERVER_KEY).getErrorCode());
		// The well-formed but unsigned license also gives E2, with no license info, and the older
		// LicVerifier returns null for it.
		LicInfoWithErrorCodeV2 result = LicVerifierV2.getLicenseInfo(license, SERVER_KEY, "");
		assertEquals(LicVeriErrorCodeV2.E2, result.getErrorCode());
		assertNull(result.getLicenseInfo());
		assertNull(LicVerifier.getLicenseInfo(license, SERVER_KEY));
	}

	@Test
	public void decryptsWithTheLastServerKeyFirst() throws Exception {
		byte[] second = "server-key-two".getBytes();
		// KEY is applied first and the second key last, so decryption must start from the last
		// list entry to recover the text.
		byte[] data = blowFish(second, blowFish(KEY, "license info".getBytes()));
		assertArrayEquals("license info".getBytes(), BlowFishCoder.blowFishDecrypt(Arrays.asList(KEY, second), data));
	}

	/**
	 * Encrypts with the JDK's Blowfish transformation defaults, the same bare algorithm name that
	 * BlowFishCoder requests.
	 */
	private static byte[] blowFish(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
		return cipher.doFinal(data);
	}
}
