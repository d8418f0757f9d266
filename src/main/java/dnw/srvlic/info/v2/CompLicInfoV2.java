/*
 * Holds one component's license terms (component type, size, license type, edition and a support
 * period in months) and converts them to and from two encodings: a custom Java serialization
 * stream and a comma-separated string. Both encodings have a legacy layout with no version or
 * edition and a versioned layout. A stream is versioned when it starts with the Integer.MAX_VALUE
 * int; a string is versioned when it has some field count other than four. Enum values travel as
 * ordinals, so enum declaration order is part of both formats, and getExpiredDate adds the support
 * period in months to a start date.
 */
package dnw.srvlic.info.v2;

import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Store the information of one Zennenex component's license information
 */
public class CompLicInfoV2 implements Serializable {
	private static final long serialVersionUID = -4069949490184654708L;

	/**
	 * First int of a versioned stream; a legacy stream starts with a component ordinal instead,
	 * and readObject tells the two layouts apart by this value.
	 */
	private static final int NEWVERSION_FLAG = Integer.MAX_VALUE;
	/**
	 * Months added by getExpiredDate when supportPeriod is negative.
	 */
	private static final int DEFAULT_SUPPORT_PERIOD = 1;
	private static final String SEPERATE = ",";
	/**
	 * Field count of the legacy string layout; a version 1 string adds the version and edition,
	 * six fields in all.
	 */
	private static final int ORG_FIELD_NUMBER = 4;
	/**
	 * The only version that readObject and genCompLicenseInfoV2FromString accept for the versioned
	 * layouts; writeObject uses the legacy layout for version 0.
	 */
	private static final int VERSION = 1;

	/**
	 * Ordinals of these constants are written to streams and strings, so existing constants must
	 * keep their order and new ones go at the end; LicInfoV2 builds version 0 evaluation licenses
	 * from the first four.
	 */
	public static enum CompTypeV2 {
		MANAGER(false, "Zennenex Manager", "Transwarp管理界面"),
		HADOOP(true,"Zennenex Hadoop", "Zennenex Hadoop"),
		HYPERBASE(true,"Zennenex Hyperbase", "Zennenex Hyperbase"),
		INCEPTOR(true,"Zennenex Inceptor", "Zennenex Inceptor"),
		STREAMING(true,"Zennenex Streaming", "Zennenex Streaming"),
		DISCOVER(true, "Zennenex Discover", "Zennenex Discover"),
		HOLODESK(true,"Zennenex Holodesk", "Zennenex Holodesk"),
		ELASTICSEARCH(true,"Zennenex Search Engine", "Zennenex Search Engine"),
		STUDIO(true,"Zennenex Studio", "Zennenex Studio"),
		MIDAS(true,"Zennenex Midas", "Zennenex Midas"),
		GOVERNOR(true,"Zennenex Governor", "Zennenex Governor"),
		RUBIK(true,"Zennenex Rubik", "Zennenex Rubik"),
		WORKFLOW(true,"Zennenex Workflow", "Zennenex Workflow "),
		TRANSPORTER(true,"Zennenex Transporter", "Zennenex Transporter"),
		SOPHON(true, "Zennenex Sophon", "Zennenex Sophon"),
		PILOT(true, "Zennenex Pilot", "Zennenex Pilot"),
		WATERDROP(true,"Zennenex Waterdrop", "Zennenex Waterdrop");

		boolean needDisplay = false;
		String enName = "";
		String cnName = "";
		CompTypeV2(boolean needDisplay , String enName , String cnName) {
			this.needDisplay = needDisplay;
			this.enName = enName;
			this.cnName = cnName;
		}
		public boolean isNeedDisplay() {
			return needDisplay;
		}
		public String getEnName() {
			return enName;
		}
		public String getCnName() {
			return cnName;
		}
	}

	public static enum LicTypeV2 {
		EVALUATION, COMMERCIAL,
	}

	/**
	 * Ordinals are stored like the component ordinals, so the same ordering rule applies to this
	 * and the license type enum.
	 */
	public static enum LicEditionV2 {
		APACHE, FREE, STANDARD, PROFESSIONAL, ENTERPRISE, WAREHOUSE, REALTIME, SUBSCRIPTION
	}
	
	private int version;
	private CompTypeV2 compType;
	/**
	 * Ordinal ids kept beside the enum fields so that writeObject for version above zero can write
	 * them from the ids alone, as set by the protected id constructor.
	 */
	private int compTypeV2Id;
	private int compSize;
	private LicTypeV2 licenseType; 
	private int licTypeV2Id;
	private LicEditionV2 licenseEdition;
	private int licEditionV2Id;

	/**
	 * By default, support period are Months instead of Days
	 */
	private int supportPeriod = -1;

	private boolean readFailed;
	private String readFailedErrorMsg;

	public CompLicInfoV2(CompTypeV2 compType, int compSize, LicTypeV2 licenseType, int supportPeriod) {
		this(VERSION, compType, compSize, licenseType, LicEditionV2.STANDARD, supportPeriod);
	}

	public CompLicInfoV2(CompTypeV2 compType, int compSize, LicTypeV2 licenseType, LicEditionV2 licenseEdition,
						 int supportPeriod) {
		this(VERSION, compType, compSize, licenseType, licenseEdition, supportPeriod);
	}

	public CompLicInfoV2(int version, CompTypeV2 compType, int compSize, LicTypeV2 licenseType, int supportPeriod) {
		this(version, compType, compSize, licenseType, LicEditionV2.STANDARD, supportPeriod);
	}

	/**
	 * Derives each id from its enum's ordinal, so every enum argument must be non-null.
	 */
	public CompLicInfoV2(int version, CompTypeV2 compType, int compSize, LicTypeV2 licenseType, LicEditionV2 licenseEdition,
						 int supportPeriod) {
		this.version = version;
		this.compType = compType;
		this.compTypeV2Id = compType.ordinal();
		this.compSize = compSize;
		this.licenseType = licenseType;
		this.licTypeV2Id = licenseType.ordinal();
		this.licenseEdition = licenseEdition;
		this.licEditionV2Id = licenseEdition.ordinal();
		this.supportPeriod = supportPeriod;
	}
	
	/**
	 * Sets only the ids and leaves the enum fields null, so getCompType, getLicType and
	 * getLicEdition return null on such an instance.
	 */
	protected CompLicInfoV2(int version, int compTypeV2Id, int compSize, int licTypeV2Id, int licEditionV2Id, int supportPeriod) {
		this.version = version;
		this.compTypeV2Id = compTypeV2Id;
		this.compSize = compSize;
		this.licTypeV2Id = licTypeV2Id;
		this.licEditionV2Id = licEditionV2Id;
		this.supportPeriod = supportPeriod;
	}
	
	private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
		// A positive version writes seven ints led by the flag; otherwise four legacy ints,
		// without version or edition, which read back as ENTERPRISE.
		if (version > 0) {
			oos.writeInt(NEWVERSION_FLAG);
			oos.writeInt(version);
			oos.writeInt(compTypeV2Id);
		    oos.writeInt(compSize);
		    oos.writeInt(licTypeV2Id);
			oos.writeInt(licEditionV2Id);
		    oos.writeInt(supportPeriod);
		} else {
			oos.writeInt(compType.ordinal());
		    oos.writeInt(compSize);
		    oos.writeInt(licenseType.ordinal());
		    oos.writeInt(supportPeriod);
		}
	}
	
	/**
	 * For version 1, ids at or past an enum's size leave that field unset and are gathered into
	 * the error message. Every int is still read so the stream stays aligned. For example,
	 * component id 40 with seventeen constants yields one message and readFailed true. Any other
	 * version throws IOException.
	 */
	private void readObject(java.io.ObjectInputStream ois) throws IOException {
		int firstFlag = ois.readInt();
		switch (firstFlag) {
		    case NEWVERSION_FLAG:
			    version = ois.readInt();
			    switch (version) {
				    case VERSION:
				    	int compTypeId = ois.readInt();
				    	String errorMsg = "";
				    	if (compTypeId >= CompTypeV2.values().length) {
				    		errorMsg += "Can not recognize this component id: " + compTypeId + ". ";
				    	} else {
				    		compType = CompTypeV2.values()[compTypeId];
				    		compTypeV2Id = compTypeId;
				    	}
				    	compSize = ois.readInt();
				        int licenseTypeId = ois.readInt();
				    	if (licenseTypeId >= LicTypeV2.values().length) {
				    		errorMsg += "Can not recognize this license type id: " + licenseTypeId + ". ";
				    	} else {
				    		licenseType = LicTypeV2.values()[licenseTypeId];
				    		licTypeV2Id = licenseTypeId;
				    	}
				    	int licenseEditionId = ois.readInt();
				    	if (licenseEditionId >= LicEditionV2.values().length) {
				    		errorMsg += "Can not recognize this license edition id: " + licenseEditionId + ". ";
				    	} else {
				    		licenseEdition = LicEditionV2.values()[licenseEditionId];
				    		licEditionV2Id = licenseEditionId;
				    	}
				        supportPeriod = ois.readInt();
				        // LicInfoV2.readObject checks this flag and drops such components instead
				        // of failing the whole license.
				        if (!errorMsg.isEmpty()) {
				        	readFailed = true;
				        	readFailedErrorMsg = errorMsg;
				        }
			        	break;
					default:
						throw new IOException("Doesn't support this license VERSION: " + version);
			    }
				break;
			default:
		        // Legacy layout: the first int is the component ordinal itself, version stays 0,
		        // and an out-of-range ordinal throws ArrayIndexOutOfBoundsException here rather
		        // than setting readFailed.
		        compType = CompTypeV2.values()[firstFlag];
		        compSize = ois.readInt();
		        licenseType = LicTypeV2.values()[ois.readInt()];
		        supportPeriod = ois.readInt();
		        // Legacy streams carry no edition, so every legacy component reads back as
		        // ENTERPRISE.
		        licenseEdition = LicEditionV2.ENTERPRISE;
				break;
		}
	}

	public Date getExpiredDate(long startTimestamp) {
		return getExpiredDate(new Date(startTimestamp));
	}

	public Date getExpiredDate(String supportStartDay) {
		Date startDate = LicUtils.stringToDate(supportStartDay);
		return getExpiredDate(startDate);
	}

	/**
	 * A null start gives the epoch date. The period is added with Calendar.add in the default time
	 * zone, which clamps the day: a start on 31 January plus one month lands on the last day of
	 * February.
	 */
	public Date getExpiredDate(Date startDate) {
		if (startDate == null) {
			return new Date(0l);
		}
		Calendar expiredCal = Calendar.getInstance();
		expiredCal.setTime(startDate);

		// a negative support period falls back to the default number of months
		if (supportPeriod < 0) {
			expiredCal.add(Calendar.MONTH, DEFAULT_SUPPORT_PERIOD);
		}
		else {
			expiredCal.add(Calendar.MONTH, supportPeriod);
		}
		return expiredCal.getTime();
	}

	/**
	 * Builds the string that genCompLicenseInfoV2FromString parses; version 1, INCEPTOR (ordinal
	 * 3), size 10, COMMERCIAL (1), ENTERPRISE (4) and 12 months give "1,3,10,1,4,12".
	 */
	public String getSerialFormatString() {
		StringBuilder sb = new StringBuilder();
		sb.append(version).append(SEPERATE);
		sb.append(compType.ordinal()).append(SEPERATE);
		sb.append(compSize).append(SEPERATE);
		sb.append(licenseType.ordinal()).append(SEPERATE);
		if (version >= 1) {
			sb.append(licenseEdition.ordinal()).append(SEPERATE);
		}
		sb.append(supportPeriod);
		return sb.toString();
	}
	
	/**
	 * Returns null for null or empty input. Four fields are read as legacy component, size, type
	 * and period, with version 0 and ENTERPRISE. Any other count takes its version from the first
	 * field. Non-numeric fields throw NumberFormatException, and out-of-range ordinals throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static CompLicInfoV2 genCompLicenseInfoV2FromString(String compString) throws NumberFormatException, IOException {
		if (compString == null || compString.length() == 0) {
			return null;
		}
		String[] splitStrs = compString.split(SEPERATE);
		if (splitStrs.length != ORG_FIELD_NUMBER) {
			int version = Integer.parseInt(splitStrs[0]);
			if (version > 1) {
				throw new IOException("Doesn't support this license VERSION: " + version);
			}
			switch (version) {
			case 1:
				// Version 1 requires exactly six fields, for example "1,3,10,1,4,12".
				if (splitStrs.length != ORG_FIELD_NUMBER + 2) {
					throw new IOException("This comp string doesn't match the version 1. Comp String: " + compString);
				}
				CompTypeV2 compType = CompTypeV2.values()[Integer.parseInt(splitStrs[1])];
				int compSize = Integer.parseInt(splitStrs[2]);
				LicTypeV2 licenseType = LicTypeV2.values()[Integer.parseInt(splitStrs[3])];
				LicEditionV2 licenseEdition = LicEditionV2.values()[Integer.parseInt(splitStrs[4])];
				int supportPeriod = Integer.parseInt(splitStrs[5]);
				return new CompLicInfoV2(version, compType, compSize, licenseType, licenseEdition, supportPeriod);
			default:
				throw new IOException("Doesn't support this license VERSION: " + version);
			}
		} else {
			CompTypeV2 compType = CompTypeV2.values()[Integer.parseInt(splitStrs[0])];
			int compSize = Integer.parseInt(splitStrs[1]);
			LicTypeV2 licenseType = LicTypeV2.values()[Integer.parseInt(splitStrs[2])];
			int supportPeriod = Integer.parseInt(splitStrs[3]);
			return new CompLicInfoV2(0, compType, compSize, licenseType, LicEditionV2.ENTERPRISE, supportPeriod);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Version: ").append(version).append('\n');
		sb.append("Component: ").append(compType).append('\n');
		sb.append("Size: ").append(compSize).append('\n');
		sb.append("License Type: ").append(licenseType).append('\n');
		if (version >= 1) {
			sb.append("License Edition: ").append(licenseEdition).append('\n');
		}
		// The period is labelled in months to match how getExpiredDate applies it.
		sb.append("Support Period: ").append(supportPeriod).append(" months");
		return sb.toString();
	}
	
	public CompTypeV2 getCompType() {
		return compType;
	}

	public void setCompType(CompTypeV2 compType) {
		this.compType = compType;
	}

	public int getCompSize() {
		return compSize;
	}

	public void setCompSize(int compSize) {
		this.compSize = compSize;
	}

	public LicTypeV2 getLicType() {
		return licenseType;
	}

	public void setLicType(LicTypeV2 licenseType) {
		this.licenseType = licenseType;
	}

	public LicEditionV2 getLicEdition() {
		return licenseEdition;
	}

	public void setLicEdition(LicEditionV2 licenseEdition) {
		this.licenseEdition = licenseEdition;
	}

	public int getSupportPeriod() {
		return supportPeriod;
	}

	public void setSupportPeriod(int supportPeriod) {
		this.supportPeriod = supportPeriod;
	}

	/**
	 * True only after a version 1 stream carried at least one unrecognized id.
	 */
	public boolean getReadFailed() {
		return readFailed;
	}

	public String getReadFailedErrorMsg() {
		return readFailedErrorMsg;
	}
}
