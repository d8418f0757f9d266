package dnw.srvlic.info;

import java.io.Serializable;

/**
 * Store the information in a version 1 license file
 */
public class LicInfo implements Serializable {
	/**
	 * Must equal the UID written in version 1 license files.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Filled only by deserialization; no code here sets it.
	 */
	private String serverKey;

	public String getServerKey() {
		return serverKey;
	}
}
