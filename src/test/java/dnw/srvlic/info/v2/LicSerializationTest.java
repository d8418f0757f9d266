/*
 * Round-trips LicInfoV2 and CompLicInfoV2 through LicUtils byte serialization and through the
 * comma-separated string format. It covers version 0 components, an out-of-range component type
 * and a changed serialVersionUID.
 */
package dnw.srvlic.info.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicTypeV2;
import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class LicSerializationTest {

	/**
	 * A current-format PILOT component shared by every license built here, so each test varies
	 * only the HADOOP entry.
	 */
	private static final CompLicInfoV2 PILOT = new CompLicInfoV2(CompTypeV2.PILOT, 10, LicTypeV2.COMMERCIAL, LicEditionV2.PROFESSIONAL, 12);

	@Test
	public void licenseKeepsItsFieldsAndVersion0Components() {
		// The HADOOP entry uses the version 0 constructor, which takes no edition, yet it reads
		// back as ENTERPRISE.
		LicInfoV2 license = license(new CompLicInfoV2(0, CompTypeV2.HADOOP, 20, LicTypeV2.EVALUATION, 6));
		LicInfoV2 read = (LicInfoV2) LicUtils.bytesToObject(LicUtils.objectToBytes(license));
		assertEquals(license.toString(), read.toString());
		assertEquals(LicEditionV2.ENTERPRISE, read.getCompMap().get(CompTypeV2.HADOOP).getLicEdition());
	}

	@Test
	public void unknownComponentIsSkippedAndOtherSerialVersionUIDIsRead() {
		// Type index values().length is one past the last enum constant, so after reading, that
		// entry is dropped and only PILOT remains.
		byte[] bytes = LicUtils.objectToBytes(license(new CompLicInfoV2(1, CompTypeV2.values().length, 20, 0, 0, 6)));
		// the serialVersionUID follows the class name in the stream
		String name = LicInfoV2.class.getName();
		// ISO-8859-1 maps each byte to one char, so the string index equals the byte offset. The
		// 8-byte serialVersionUID starts right after the name, which makes uid + 7 its lowest
		// byte.
		int uid = new String(bytes, StandardCharsets.ISO_8859_1).indexOf(name) + name.length();
		bytes[uid + 7]++;
		// Bumping that byte makes the stream's serialVersionUID differ from the local class's, and
		// bytesToObject still reads the object.
		LicInfoV2 read = (LicInfoV2) LicUtils.bytesToObject(bytes);
		assertEquals("KEY_A", read.getServerKey());
		assertEquals(1, read.getCompMap().size());
		assertTrue(read.containsComponent(CompTypeV2.PILOT));
		assertFalse(read.containsComponent(CompTypeV2.HADOOP));
	}

	@Test
	public void commaFormatRoundTrips() throws IOException {
		assertEquals(PILOT.toString(), CompLicInfoV2.genCompLicenseInfoV2FromString(PILOT.getSerialFormatString()).toString());
		// A four-field string is read as a version 0 component: type 1 becomes HADOOP, and the
		// edition comes out as ENTERPRISE.
		CompLicInfoV2 old = CompLicInfoV2.genCompLicenseInfoV2FromString("1,20,0,6");
		assertEquals(CompTypeV2.HADOOP, old.getCompType());
		assertEquals(LicEditionV2.ENTERPRISE, old.getLicEdition());
		assertTrue(old.toString().startsWith("Version: 0\n"));
		// A six-field string that starts with version 2 is rejected with an IOException.
		assertThrows(IOException.class, () -> CompLicInfoV2.genCompLicenseInfoV2FromString("2,1,20,0,4,6"));
	}

	/**
	 * Builds a license with a cluster size of 30 and server key KEY_A, holding the shared PILOT
	 * component and the given HADOOP one.
	 */
	private static LicInfoV2 license(CompLicInfoV2 hadoop) {
		Map<CompTypeV2, CompLicInfoV2> comps = new LinkedHashMap<>();
		comps.put(CompTypeV2.PILOT, PILOT);
		comps.put(CompTypeV2.HADOOP, hadoop);
		LicInfoV2 license = new LicInfoV2(30, "20260101", comps, "KEY_A");
		license.setSerialNumber("SN-1");
		return license;
	}
}
