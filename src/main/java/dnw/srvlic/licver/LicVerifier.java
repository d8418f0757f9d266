/*
 * Checks a license string against a server key and, on success, returns its deserialized LicInfo;
 * every failure returns null. getLicenseInfo first runs validateLicense, which decodes the Base64
 * envelope, verifies its RSA signature, decrypts the Blowfish payload with the keys parsed from
 * the server key, and compares the embedded server key. It then checks the clock and repeats the
 * decode, signature and decryption steps to build its result. Failures are reported only as
 * warnings printed to standard out.
 */
package dnw.srvlic.licver;

import dnw.srvlic.crypto.Base64Coder;
import dnw.srvlic.crypto.BlowFishCoder;
import dnw.srvlic.crypto.RSACoder;
import dnw.srvlic.info.LicEnvelope;
import dnw.srvlic.info.LicInfo;
import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.util.List;

/**
 * Verify License 
 *
 */
public class LicVerifier {

	/**
	 * Millisecond epoch timestamp. A current time earlier than this makes getLicenseInfo return
	 * null.
	 */
	private static final long LEGAL_TIME = 1388505600000L;
	
	/**
	 * Get LicenseInfo, if can not decrypt the license, return null;
	 * @param licenseString
	 * @param serverKey
	 * @return
	 * 
	 */
	public static LicInfo getLicenseInfo(String licenseString, String serverKey) {
		// Null or empty input returns null before any decoding.
		if(!checkServerkeyLicense(licenseString, serverKey)) {
			return null;
		}
		
		// Rejects a license whose embedded server key does not match serverKey, not only one that
		// fails to decrypt.
		if (!validateLicense(licenseString, serverKey)){
			return null;
		}
		
		// a clock set before the legal time is not trusted
		if (System.currentTimeMillis() < LEGAL_TIME) {
			System.out.println("WARNGING: Current cluster time is not legal.");
			return null;
		}
		
		byte[] licenseEnvelopeByte = null;
		try{
			// The envelope is decoded again here because validateLicense returns only a boolean,
			// not the decoded data.
			licenseEnvelopeByte = Base64Coder.base64Decoder(licenseString);
		}catch(IOException e){
			System.out.println("WARNGING: Decode license failed with " + e.toString());
		}
		
		LicEnvelope le = (LicEnvelope)LicUtils.bytesToObject(licenseEnvelopeByte);
				
		// The signature covers the still-encrypted payload bytes, so it is checked before
		// decryption.
		if (!verifyLicense(le.getLicenseInfoBFBytes(), le.getSignBytes()))
			return null;
		
		// extract the keys from server keys
		List<byte[]> serverKeyBytesList = null;
		try{
			serverKeyBytesList = LicUtils.resolveMultiServerKey(serverKey);
		}catch(IOException e){
			System.out.println("WARNING: Resolve multi server key failed with " + e.toString());
			return null;
		}
		
		if(null == serverKeyBytesList || serverKeyBytesList.size() == 0)
		{
			System.out.println("WARNING: Can not get valid server key!");
			return null;
		}
		
		byte[] LicenseInfoBytes = null;
		try{
			// Decrypts with every key parsed from serverKey; any exception from the decryptor
			// yields null.
			LicenseInfoBytes = BlowFishCoder.blowFishDecrypt(serverKeyBytesList, le.getLicenseInfoBFBytes());
		}catch(Exception e){
			System.out.println("WARNGING: Decrypt the license failed with " + e.toString());
			return null;
		}
		
		// The decrypted bytes are deserialized directly into the returned LicInfo.
		LicInfo licenseInfo = (LicInfo)LicUtils.bytesToObject(LicenseInfoBytes);
		
		return licenseInfo;
		
	}
	
	/**
	 * Validate license by server key
	 * @param licenseString
	 * @param serverKey
	 * @return
	 */
	private static boolean validateLicense(String licenseString, String serverKey){
		
		// The same input check as getLicenseInfo, so this method can be reached without a prior
		// check.
		if(!checkServerkeyLicense(licenseString, serverKey))
			return false;
		
		byte[] licenseEnvelopeByte;
		
		try{
			licenseEnvelopeByte = Base64Coder.base64Decoder(licenseString);
		}catch (IOException e) {
			System.out.println("WARNING: Decode the license info failed with " + e.toString());
			return false;
		}
		LicEnvelope le = (LicEnvelope)LicUtils.bytesToObject(licenseEnvelopeByte);
		
		if(!verifyLicense(le.getLicenseInfoBFBytes(), le.getSignBytes())){
			return false;
		}
		
		// extract the keys from server keys
		List<byte[]> serverKeyBytesList = null;
		try{
			serverKeyBytesList = LicUtils.resolveMultiServerKey(serverKey);
		}catch(IOException e){
			System.out.println("WARNGING: Resolve multi server key failed with " + e.toString());
			return false;
		}
		
		if(null == serverKeyBytesList || serverKeyBytesList.size() == 0)
		{
			System.out.println("WARNGING: Can not get valid server key!");
			return false;
		}
		
		byte[] LicenseInfoBytes;
		
		try{
			LicenseInfoBytes = BlowFishCoder.blowFishDecrypt(serverKeyBytesList, le.getLicenseInfoBFBytes());
		}catch(Exception e){
			System.out.println("WARNGING: Decrypt the license failed with " + e.toString());
			e.printStackTrace();
			return false;
		}
		
		LicInfo licenseInfo = (LicInfo)LicUtils.bytesToObject(LicenseInfoBytes);
				
		// The match decision belongs to LicUtils.compareServerKey, which receives the caller's
		// full key string and the key stored inside the license.
		return LicUtils.compareServerKey(serverKey, licenseInfo.getServerKey());
	}
	
	private static boolean verifyLicense(byte[] data, byte[] sign){
		boolean verifyResult = false;
		try{
			// The public key is initialized on every call before verification. A failure there
			// counts as an unverified signature.
			RSACoder.initRSAPublicKey();
		}catch(Exception e){
			System.out.println("WARNGING: Init the public key failed with " + e.toString());
			return false;
		}
		
		try{
			verifyResult =  RSACoder.verifySignWithRSA(data, sign);
		}catch(Exception e){
			System.out.println("WARNGING: Verify the signature failed with " + e.toString());
			return false;
		}
		
		return verifyResult;
	}

	/**
	 * Check the parameter before verification
	 * @param licenseString
	 * @param serverKey
	 * @return
	 */
	private static boolean checkServerkeyLicense(String licenseString, String serverKey){
		// True only when both strings are non-null and non-empty.
		return (licenseString != null  && licenseString.length() > 0) 
				&& (serverKey != null && serverKey.length() > 0);
	}
}
