/*
 * Holds a whole license: cluster size, a support start day as a string, one CompLicInfoV2 per
 * component type, a server key and a serial number. Expiry checks look up the component and treat
 * commercial licenses as never expiring. For other licenses they compare a timestamp against that
 * component's expiry, computed from the shared start day, plus a grace of whole days. Static
 * factories build evaluation licenses whose component set and editions depend on a version switch.
 * Custom serialization writes fields in a fixed order, nests each component through its own
 * writeObject, and drops components whose read failed.
 */
package dnw.srvlic.info.v2;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicTypeV2;
import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Store the information in the license file
 */
public class LicInfoV2 implements Serializable {
	private static final long serialVersionUID = -7726845486209266050L;
	private static final int DEFAULT_CLUSTER_SIZE = 50;
	/**
	 * Cluster size used by getDefaultEvaluationLicenseInfoForTOS in place of the default 50.
	 */
	private static final int DEFAULT_CLUSTER_SIZE_FOR_TOS = 250;
	/**
	 * Milliseconds in one day, multiplied by the grace day count in isCompExpiredPastDays.
	 */
	private static final long ONE_DAY_PERIOD = 86400000L;
	private static final int DEFAULT_SUPPORT_PERIOD_MONTHS = 3;

	private int clusterSize;
	private String supportStartDay = "";
	/**
	 * Insertion order is kept, so writeObject and toString list components in the order they were
	 * added.
	 */
	private Map<CompTypeV2, CompLicInfoV2> compMap = new LinkedHashMap<>();
	/**
	 * Read by containsServer: null matches no server, an empty string matches every server,
	 * otherwise a substring match is required.
	 */
	private String serverKey;
	private String serialNumber = "";

	public LicInfoV2() {
		super();
	}
	public LicInfoV2(int clusterSize, String serverKey, String serialNumber) {
		super();
		this.clusterSize = clusterSize;
		this.serverKey = serverKey;
		this.serialNumber = serialNumber;
	}
	public LicInfoV2(int clusterSize, String supportStartDay, Map<CompTypeV2, CompLicInfoV2> compMap, String serverKey) {
		super();
		this.clusterSize = clusterSize;
		this.supportStartDay = supportStartDay;
		this.compMap = compMap;
		this.serverKey = serverKey;
	}

	/**
	 * Check if the licenseInfo is expired on the comp based on the START date
	 *      and the current machine's date.
	 * @param compType: the component type
	 * @param dayNum: The number of days related with the dueDate
	 * @return true if the component is missing or expired more than dayNum days ago
	 */
	public boolean isCompExpiredPastDays(CompTypeV2 compType, int dayNum) {
		return isCompExpiredPastDays(compType, dayNum, System.currentTimeMillis());
	}

	/**
	 * Check if the licenseInfo is expired on the comp based on the START date
	 * @param compType: the component type
	 * @param dayNum: The number of days related with the dueDate
	 * @param current: the timestamp to compare with the dueDate
	 * @return true if the component is missing or expired more than dayNum days before current
	 */
	public boolean isCompExpiredPastDays(CompTypeV2 compType, int dayNum, long current) {
		// A missing map or component counts as expired.
		if (compMap == null || compMap.size() == 0 || compMap.get(compType) == null) {
			return true;
		}
		CompLicInfoV2 comp = compMap.get(compType);
		// Commercial licenses never expire here, whatever their support period.
		if (comp.getLicType() == LicTypeV2.COMMERCIAL) {
			return false;
		}
		// Every component counts its period from the same license-wide start day.
		Date expiredDate = comp.getExpiredDate(supportStartDay);

		// With expiry E and dayNum 7, true only when current exceeds E + 604800000 ms; exactly at
		// that instant it is not yet expired.
		if(current > expiredDate.getTime() + ONE_DAY_PERIOD * dayNum) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the licenseInfo is expired on the comp based on the START date
	 *
	 * @param compType: the component type
	 * @return true if the component is missing or already expired
	 */
	public boolean isCompExpiredCurrent(CompTypeV2 compType) {
		return isCompExpiredPastDays(compType, 0);
	}

	public boolean isCompExpiredOverSevenDays(CompTypeV2 compType) {
		return isCompExpiredPastDays(compType, 7);
	}

	/**
	 * A missing component reports STANDARD here and EVALUATION from getCompLicType.
	 */
	public LicEditionV2 getCompLicEdition(CompTypeV2 compType) {
		if (compMap == null || compMap.size() == 0 || compMap.get(compType) == null) {
			return LicEditionV2.STANDARD;
		}
		return compMap.get(compType).getLicEdition();
	}

	public LicTypeV2 getCompLicType(CompTypeV2 compType) {
		if (compMap == null || compMap.size() == 0 || compMap.get(compType) == null) {
			return LicTypeV2.EVALUATION;
		}
		return compMap.get(compType).getLicType();
	}
	
	public boolean containsComponent(CompTypeV2 comp) {
		if (compMap == null || compMap.size() == 0) {
			return false;
		}
		return compMap.containsKey(comp);
	}
	
	public boolean containsServer(String singleServerKey) {
		if (serverKey == null) {
			return false;
		} 
		if (serverKey.equals("")) {
			return true;
		}
		if (singleServerKey == null || singleServerKey.length() == 0) {
			return false;
		}
		// Any substring counts as a match: with server key "k1,k2", both "k1" and "1" return true.
		return serverKey.contains(singleServerKey);
	}
	
	public static LicInfoV2 getDefaultEvaluationLicenseInfo(String startDay) {
		return getDefaultEvaluationLicenseInfo(LicUtils.stringDateToTimestamp(startDay));
	}
	
	public static LicInfoV2 getDefaultEvaluationLicenseInfo(long startTimestamp) {
		return getDefaultEvaluationLicenseInfo(DEFAULT_CLUSTER_SIZE, startTimestamp);
	}

	public static LicInfoV2 getDefaultEvaluationLicenseInfoForTOS(long startTimestamp) {
		return getDefaultEvaluationLicenseInfo(DEFAULT_CLUSTER_SIZE_FOR_TOS, startTimestamp);
	}

	public static LicInfoV2 getDefaultEvaluationLicenseInfo(int clusterSize, long startTimestamp) {
		// Version 104 selects the branch with per-component editions and covers every component
		// type, with a three-month period and no count limit.
		return getEvaluationLicenseInfoWithVersion(clusterSize, startTimestamp, DEFAULT_SUPPORT_PERIOD_MONTHS, 104, -1);
	}

	public static LicInfoV2 getEvaluationLicenseInfo(int clusterSize, long startTimestamp, int period) {
		// Version -1 falls into the default branch: every component type with ENTERPRISE edition.
		return getEvaluationLicenseInfoWithVersion(clusterSize, startTimestamp, period, -1);
	}

	public static LicInfoV2 getEvaluationLicenseInfo(int clusterSize, long startTimestamp, int period, int maxCompLength) {
		return getEvaluationLicenseInfoWithVersion(clusterSize, startTimestamp, period, -1, maxCompLength);
	}

	public static LicInfoV2 getEvaluationLicenseInfoWithVersion(int clusterSize, long startTimestamp,
			int period, int version) {
		return getEvaluationLicenseInfoWithVersion(clusterSize, startTimestamp, period, version, -1);
	}
	
	/**
	 * Version 0 builds the first four component types with STANDARD edition; other versions cover
	 * all types, capped by maxCompLength when it is positive. Each component is built through a
	 * constructor that stores version 1 whatever this switch received. The empty server key makes
	 * containsServer match any server.
	 */
	public static LicInfoV2 getEvaluationLicenseInfoWithVersion(int clusterSize, long startTimestamp,
			int period, int version, int maxCompLength) {
		Map<CompTypeV2, CompLicInfoV2> defaultCompMap = new LinkedHashMap<>();
		CompTypeV2 compType;
		CompLicInfoV2 defaultComp;
		switch (version) {
		case 0:
			// The version 0 branch ignores maxCompLength.
			int length = 4;
			for (int i = 0; i < length; i++) {
				compType = CompTypeV2.values()[i];
				defaultComp = new CompLicInfoV2(compType, clusterSize, LicTypeV2.EVALUATION, period);
				defaultCompMap.put(compType, defaultComp);
			}
			break;
		case 104:
			int length2 = CompTypeV2.values().length;
			if (maxCompLength > 0) {
				length2 = Math.min(length2, maxCompLength);
			}

			for (int i = 0; i < length2; i++) {
				compType = CompTypeV2.values()[i];
				// Midas gets the subscription edition, Streaming the realtime edition, the rest warehouse
				switch (compType) {
					case MIDAS:
						defaultComp = new CompLicInfoV2(compType, clusterSize, LicTypeV2.EVALUATION,
								LicEditionV2.SUBSCRIPTION, period);
						break;
					case STREAMING:
						defaultComp = new CompLicInfoV2(compType, clusterSize, LicTypeV2.EVALUATION,
								LicEditionV2.REALTIME, period);
						break;
					default:
						defaultComp = new CompLicInfoV2(compType, clusterSize, LicTypeV2.EVALUATION,
								LicEditionV2.WAREHOUSE, period);
				}
				defaultCompMap.put(compType, defaultComp);
			}
			break;
		default:
			int length3 = CompTypeV2.values().length;
			if (maxCompLength > 0) {
				length3 = Math.min(length3, maxCompLength);
			}
			for (int i = 0; i < length3; i++) {
				compType = CompTypeV2.values()[i];
				defaultComp = new CompLicInfoV2(compType, clusterSize, LicTypeV2.EVALUATION, LicEditionV2.ENTERPRISE, period);
				defaultCompMap.put(compType, defaultComp);
			}
			break;
		}
		return new LicInfoV2(clusterSize, LicUtils.timestampToString(startTimestamp), defaultCompMap, "");
	}
	
	/**
	 * Writes cluster size, start day, component count, each component, server key, then serial
	 * number; readObject must read the same order. A null map is replaced so a count of 0 is
	 * written.
	 */
	private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
		oos.writeInt(clusterSize);
		oos.writeUTF(supportStartDay);
		if (compMap == null) {
			compMap = new LinkedHashMap<>();
		}
		oos.writeInt(compMap.size());
		// Map keys are not written; readObject rebuilds each key from the component's getCompType.
		for (CompLicInfoV2 comp : compMap.values()) {
			oos.writeObject(comp);
		}
		oos.writeUTF(serverKey);
		oos.writeUTF(serialNumber);
	}
	
	private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException  {
		clusterSize = ois.readInt();
		supportStartDay = ois.readUTF();
		int compMapSize = ois.readInt(); 
		// Java deserialization skips this class's field initializers, so compMap starts null. It
		// is created only when at least one component follows, and otherwise stays null, which the
		// lookup methods treat as empty.
		if (compMapSize > 0 && compMap == null) {
			compMap = new LinkedHashMap<>();
		}
		CompLicInfoV2 comp;
		for (int i = 0; i < compMapSize; i++) {
			comp = (CompLicInfoV2) ois.readObject();
			// A component with unknown ids is logged to stdout and dropped. Later lookups then
			// treat its type as missing: expired, EVALUATION and STANDARD.
			if (comp.getReadFailed()) {
				System.out.println("WARNING: Skip this component because: " + comp.getReadFailedErrorMsg());
			} else {
				compMap.put(comp.getCompType(), comp);
			}
		}
		serverKey = ois.readUTF();
		serialNumber = ois.readUTF();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ClusterSize: ").append(clusterSize).append('\n');
		sb.append("Support Start Day: ").append(supportStartDay).append('\n');
		if (compMap != null && compMap.size() > 0) {
			for (CompLicInfoV2 compLicense : compMap.values()) {
				sb.append(compLicense.toString() + "\n");
			}
		} else {
			sb.append("No Components!\n");
		}
		sb.append("ServerKey: ").append(serverKey).append('\n');
		sb.append("SerialNumber: ").append(serialNumber).append('\n');
		return sb.toString();
	}

	public int getClusterSize() {
		return clusterSize;
	}

	public void setClusterSize(int clusterSize) {
		this.clusterSize = clusterSize;
	}

	public String getSupportStartDay() {
		return supportStartDay;
	}

	public void setSupportStartDay(String supportStartDay) {
		this.supportStartDay = supportStartDay;
	}

	public Map<CompTypeV2, CompLicInfoV2> getCompMap() {
		return compMap;
	}

	public void setCompMap(Map<CompTypeV2, CompLicInfoV2> compMap) {
		this.compMap = compMap;
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

}
