/*
 * Verifies a license string against a server key and an optional serial number. It returns a
 * LicInfoWithErrorCodeV2 that pairs a LicVeriErrorCodeV2 code with the decoded LicInfoV2 on
 * success, or with null on failure. The three-argument getLicenseInfo checks its inputs, calls
 * validateLicense for the server key match, and checks the clock. It then decodes the Base64
 * envelope itself, verifies the RSA signature, decrypts the Blowfish payload and compares the
 * serial number. validateLicense and verifyLicense are public, can be called alone, and return
 * booleans after printing warnings.
 */
package dnw.srvlic.licver.v2;

import dnw.srvlic.crypto.Base64Coder;
import dnw.srvlic.crypto.BlowFishCoder;
import dnw.srvlic.crypto.RSACoder;
import dnw.srvlic.info.LicEnvelope;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.info.v2.LicVeriErrorCodeV2;
import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.util.List;

public class LicVerifierV2 {

	/**
	 * Millisecond epoch timestamp compared with the current time. An earlier clock yields E4.
	 */
	private static final long LEGAL_TIME = 1388505600000L;
	
	/**
	 * Get LicenseInfo without checking the serial number.
	 * @param licenseString
	 * @param serverKey
	 * @return
	 * 
	 */
	public static LicInfoWithErrorCodeV2 getLicenseInfo(String licenseString, String serverKey) {
		// A null serial number makes the later serial check skip, so only the signature, server
		// key and time are tested.
		return getLicenseInfo(licenseString, serverKey, null);
	}
	
	/**
	 * 验证许可证，返回带错误号的结果；验证通过时包含反序列化后的LicenseInfo，否则LicenseInfo为null
	 * @param licenseString
	 * @param serverKey
	 * @param serialNumber checked against the license when not empty
	 * @return
	 */
	public static LicInfoWithErrorCodeV2 getLicenseInfo(String licenseString, String serverKey, String serialNumber) {
		// Null or empty input yields E1. The warning prints both strings as given.
		if(!checkServerkeyLicense(licenseString, serverKey)) {
			System.out.println("WARNING: License or server key is invalid. License: [" + licenseString + "] ServerKey: [" + serverKey + "]");
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}
		
		// Any failure inside validateLicense, whether a bad signature, a decryption error or a key
		// mismatch, is reported as E2, because the boolean does not say which step failed.
		if (!validateLicense(licenseString, serverKey)){
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E2);
		}
		
		// a clock set before the legal time is not trusted
		if (System.currentTimeMillis() < LEGAL_TIME) {
			// The clock is checked only after validation succeeds. An invalid license on a bad
			// clock therefore yields E2, not E4.
			System.out.println("WARNGING: Current cluster time is not legal.");
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E4);
		}
		
		byte[] licenseEnvelopeByte = null;
		try{
			// Decoding is repeated here because validateLicense returns only a boolean, not the
			// decoded info.
			licenseEnvelopeByte = Base64Coder.base64Decoder(licenseString);
		}catch(IOException e){
			System.out.println("WARNGING: Decode license failed with " + e.toString());
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}
		
		LicEnvelope le = (LicEnvelope)LicUtils.bytesToObject(licenseEnvelopeByte);
				
		// The signature is checked over the encrypted payload bytes before any decryption is
		// attempted.
		if (!verifyLicense(le.getLicenseInfoBFBytes(), le.getSignBytes())){
			System.out.println("WARNING: Verify license failed with sign.");
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}
		// extract the keys from server keys
		List<byte[]> serverKeyBytesList = null;
		try{
			serverKeyBytesList = LicUtils.resolveMultiServerKey(serverKey);
		}catch(IOException e){
			System.out.println("WARNING: Resolve multi server key failed with " + e.toString());
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}
		
		if(null == serverKeyBytesList || serverKeyBytesList.size() == 0)
		{
			System.out.println("WARNING: Can not get valid server key!");
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}
		
		byte[] LicenseInfoBytes = null;
		try{
			// Decrypts with every key parsed from serverKey. Any exception is mapped to E1.
			LicenseInfoBytes = BlowFishCoder.blowFishDecrypt(serverKeyBytesList, le.getLicenseInfoBFBytes());
		}catch(Exception e){
			System.out.println("WARNGING: Decrypt the license with server key failed with " + e.toString());
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E1);
		}
		
		LicInfoV2 licenseInfo = (LicInfoV2)LicUtils.bytesToObject(LicenseInfoBytes);
		
		// The serial check runs only for a non-null, non-empty serialNumber. For example,
		// serialNumber "A1" against a license serial of "A2" returns E3 with null info.
		if(serialNumber != null && serialNumber.length() > 0 && !serialNumber.equals(licenseInfo.getSerialNumber())){
			System.out.println("WARNING: Verify failed. The license's SerialNumber[" + licenseInfo.getSerialNumber() +  "] is mismatched with Serial Number[" 
					+ serialNumber + "].");
			return new LicInfoWithErrorCodeV2(null, LicVeriErrorCodeV2.E3);
		}
		
		// This is the only path that returns non-null info, and it always pairs that info with E0.
		return new LicInfoWithErrorCodeV2(licenseInfo, LicVeriErrorCodeV2.E0);
	}	
	
	/**
	 * Validate license by server key
	 * @param licenseString
	 * @param serverKey
	 * @return
	 */
	public static boolean validateLicense(String licenseString, String serverKey){
		
		if(!checkServerkeyLicense(licenseString, serverKey))
			return false;
		
		byte[] licenseEnvelopeByte;
		
		try{
			licenseEnvelopeByte = Base64Coder.base64Decoder(licenseString);
		}catch (IOException e) {
			System.out.println("WARNING: Decode the license info failed with " + e.toString());
			return false;
		}
		// The decoded bytes are cast to LicEnvelope to reach the encrypted payload and its
		// signature.
		LicEnvelope le = (LicEnvelope)LicUtils.bytesToObject(licenseEnvelopeByte);
		
		if(!verifyLicense(le.getLicenseInfoBFBytes(), le.getSignBytes())){
			System.out.println("WARNING: Verify the licnese with sign failed.");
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
		
		LicInfoV2 licenseInfo = (LicInfoV2)LicUtils.bytesToObject(LicenseInfoBytes);
				
		// The match decision belongs to LicUtils.compareServerKey, comparing the caller's key
		// string with the one stored in the license.
		return LicUtils.compareServerKey(serverKey, licenseInfo.getServerKey());
	}
	
	/**
	 * verify signature
	 * @param data
	 * @param sign
	 * @return
	 */
	public static boolean verifyLicense(byte[] data, byte[] sign){
		boolean verifyResult = false;
		try{
			// The public key is initialized on every call. A failure there returns false, just
			// like a signature mismatch.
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
