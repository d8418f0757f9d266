/*
 * Checks the evaluation factories of LicInfoV2, its per-component expiry test and its server-key
 * membership. Every date is measured from one fixed start, so the expected day strings stay
 * stable.
 */
package dnw.srvlic.info.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicTypeV2;
import dnw.srvlic.utils.LicUtils;

import java.util.Map;

import org.junit.Test;

public class LicInfoV2Test {

	/**
	 * All the factories and expiry checks below count from this one timestamp, so the asserted day
	 * strings follow from it.
	 */
	private static final long START = LicUtils.stringDateToTimestamp("20260101");

	@Test
	public void defaultEvaluationLicenseHoldsEveryComponent() {
		LicInfoV2 license = LicInfoV2.getDefaultEvaluationLicenseInfo(START);
		Map<CompTypeV2, CompLicInfoV2> comps = license.getCompMap();
		// The default evaluation license has a cluster size of 50 and one entry per CompTypeV2
		// value, while the TOS variant reports 250.
		assertEquals(50, license.getClusterSize());
		assertEquals("20260101", license.getSupportStartDay());
		assertEquals(CompTypeV2.values().length, comps.size());
		assertEquals(LicEditionV2.SUBSCRIPTION, comps.get(CompTypeV2.MIDAS).getLicEdition());
		assertEquals(LicEditionV2.REALTIME, comps.get(CompTypeV2.STREAMING).getLicEdition());
		assertEquals(LicEditionV2.WAREHOUSE, comps.get(CompTypeV2.PILOT).getLicEdition());
		assertEquals(LicTypeV2.EVALUATION, comps.get(CompTypeV2.PILOT).getLicType());
		assertEquals(250, LicInfoV2.getDefaultEvaluationLicenseInfoForTOS(START).getClusterSize());
	}

	@Test
	public void versionAndMaxCompLengthChooseTheComponents() {
		// A version 0 evaluation license yields four components, with INCEPTOR at STANDARD. The
		// other factory, given 2 as its last argument, keeps only two components, with HADOOP at
		// ENTERPRISE.
		Map<CompTypeV2, CompLicInfoV2> version0 = LicInfoV2.getEvaluationLicenseInfoWithVersion(10, START, 3, 0).getCompMap();
		assertEquals(4, version0.size());
		assertEquals(LicEditionV2.STANDARD, version0.get(CompTypeV2.INCEPTOR).getLicEdition());
		Map<CompTypeV2, CompLicInfoV2> capped = LicInfoV2.getEvaluationLicenseInfo(10, START, 3, 2).getCompMap();
		assertEquals(2, capped.size());
		assertEquals(LicEditionV2.ENTERPRISE, capped.get(CompTypeV2.HADOOP).getLicEdition());
	}

	@Test
	public void evaluationExpiresAfterItsSupportPeriodAndGraceDays() {
		LicInfoV2 license = LicInfoV2.getDefaultEvaluationLicenseInfo(START);
		// three months of support end on 20260401, one more day of grace on 20260402
		assertFalse(license.isCompExpiredPastDays(CompTypeV2.PILOT, 1, LicUtils.stringDateToTimestamp("20260402")));
		// At exactly the 20260402 timestamp PILOT is not yet expired, and one millisecond later it
		// is, so expiry needs the current time to pass that end strictly.
		assertTrue(license.isCompExpiredPastDays(CompTypeV2.PILOT, 1, LicUtils.stringDateToTimestamp("20260402") + 1));

		// This changes the entry held in the license's own map, so after switching to COMMERCIAL
		// the same component is not expired even at 20990101 with zero grace days.
		license.getCompMap().get(CompTypeV2.PILOT).setLicType(LicTypeV2.COMMERCIAL);
		assertFalse(license.isCompExpiredPastDays(CompTypeV2.PILOT, 0, LicUtils.stringDateToTimestamp("20990101")));

		LicInfoV2 version0 = LicInfoV2.getEvaluationLicenseInfoWithVersion(10, START, 3, 0);
		// In the version 0 license, PILOT already counts as expired at its start with zero grace
		// days.
		assertTrue(version0.isCompExpiredPastDays(CompTypeV2.PILOT, 0, START));
	}

	@Test
	public void containsServerRules() {
		// A null server list contains no key, and an empty list reports a null key as contained. A
		// comma-separated list finds its listed entries but not an unlisted key or an empty
		// string.
		assertFalse(new LicInfoV2(50, null, "").containsServer("KEY_A"));
		assertTrue(new LicInfoV2(50, "", "").containsServer(null));
		LicInfoV2 license = new LicInfoV2(50, "KEY_A,KEY_B", "");
		assertTrue(license.containsServer("KEY_B"));
		assertFalse(license.containsServer("KEY_C"));
		assertFalse(license.containsServer(""));
	}
}
