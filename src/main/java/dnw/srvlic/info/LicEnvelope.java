package dnw.srvlic.info;

import java.io.Serializable;

/**
 * The license as issued: the license info encrypted with the server keys, and the issuer's signature over it
 */
public class LicEnvelope implements Serializable {
	/**
	 * Issued files deserialize into this class. Changing this UID or the field names stops them
	 * from reading.
	 */
	private static final long serialVersionUID = 1L;

	private byte[] licenseInfoBFBytes;
	private byte[] signBytes;

	/**
	 * Both arrays are kept as given, not copied.
	 */
	public LicEnvelope(byte[] licenseInfoBFBytes, byte[] signBytes) {
		this.licenseInfoBFBytes = licenseInfoBFBytes;
		this.signBytes = signBytes;
	}

	public byte[] getLicenseInfoBFBytes() {
		return licenseInfoBFBytes;
	}

	public byte[] getSignBytes() {
		return signBytes;
	}
}
