package dnw.srvlic.info.v2;

/**
 * To get the error code and license info together when verifying the license
 */
public class LicInfoWithErrorCodeV2 {
	/**
	 * Either part may be null.
	 */
	private LicInfoV2 licenseInfo;
	private LicVeriErrorCodeV2 errorCode;
	public LicInfoWithErrorCodeV2(LicInfoV2 licenseInfo, LicVeriErrorCodeV2 errorCode) {
		super();
		this.licenseInfo = licenseInfo;
		this.errorCode = errorCode;
	}
	public LicInfoV2 getLicenseInfo() {
		return licenseInfo;
	}
	public LicVeriErrorCodeV2 getErrorCode() {
		return errorCode;
	}
}
