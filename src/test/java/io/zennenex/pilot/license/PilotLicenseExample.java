/*
 * main reads the ZooKeeper quorum from the system property named by LicZooKeeper.ZK_QUORUM. It
 * writes a start time when none exists, then lets PilotLicensor build a CommonLicense over
 * SampleFeature and prints the edition and one feature's availability. Next it publishes a status
 * of 1, prints the summed cluster size, and optionally verifies a license text against a server
 * key. writeStartTime is shared with the tests. The client is closed in finally whichever step
 * fails.
 */
package io.zennenex.pilot.license;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.LicVeriErrorCodeV2;
import dnw.srvlic.licver.v2.LicVerifierV2;
import dnw.srvlic.zookeeper.LicZooKeeper;
import io.zennenex.msl.CommonLicense;
import io.zennenex.msl.Feature;
import io.zennenex.msl.Licensor;

import java.util.Arrays;
import java.util.List;

import org.apache.zookeeper.CreateMode;

/**
 * The library's example: it does a Pilot service's part. It reads Pilot's license from ZooKeeper, gates a
 * feature by it and reports this process's size; given a license text and a server key, it verifies them.
 */
public class PilotLicenseExample {

    public static void main(String[] args) throws Exception {
        String quorum = System.getProperty(LicZooKeeper.ZK_QUORUM);
        LicZooKeeper zk = new LicZooKeeper(quorum, new PilotZnodeWatcher(), CompTypeV2.PILOT);
        try {
            // the manager writes the start time at install time
            if (zk.exists(LicZooKeeper.STARTTIME_ZNODE, false) == null) {
                // The start time is written only when absent, so an existing one is kept and the
                // evaluation period does not restart.
                writeStartTime(zk, System.currentTimeMillis());
            }

            PilotLicensor licensor = new PilotLicensor(quorum);
            // license is assigned in createLicenseInstance, so it is read only after setupLicense
            // has run.
            licensor.setupLicense();
            SampleFeature feature = new SampleFeature(LicEditionV2.ENTERPRISE);
            System.out.println("Edition: " + licensor.license.getEdition());
            System.out.println(feature + " available: " + licensor.license.isAvailableOf(feature));

            // The status znode must exist before its value is set, and the value 1 counts this
            // process in the cluster size.
            zk.createIfNotExists(zk.getStatusZNodePath(), CreateMode.PERSISTENT);
            zk.updateAndWatchStatusZNode("1".getBytes());
            System.out.println("Cluster size: " + zk.getClusterSize());

            // The first argument is the Base64 license text and the second the server key; the
            // error code is printed with its English text.
            if (args.length >= 2) {
                LicVeriErrorCodeV2 errorCode = LicVerifierV2.getLicenseInfo(args[0], args[1]).getErrorCode();
                System.out.println(errorCode + ": " + errorCode.getEnValue());
            }
        } finally {
            zk.close();
        }
    }

    /**
     * Stores the timestamp as decimal text, encrypted, after making sure the znode exists; -1
     * overwrites whatever version is there.
     */
    public static void writeStartTime(LicZooKeeper zk, long startTime) throws Exception {
        zk.createIfNotExists(LicZooKeeper.STARTTIME_ZNODE, CreateMode.PERSISTENT);
        zk.setEcryptData(LicZooKeeper.STARTTIME_ZNODE, String.valueOf(startTime).getBytes(), -1);
    }

    /*
    * Pilot's Licensor keeps the license of its component
    * */
    public static class PilotLicensor extends Licensor {
        /**
         * Stays null until createLicenseInstance runs.
         */
        public CommonLicense<SampleFeature> license;

        public PilotLicensor(String quorum) {
            super(quorum, CompTypeV2.PILOT, new PilotZnodeWatcher());
        }

        @Override
        public void createLicenseInstance(CompLicInfoV2 compLic) {
            // A null compLic gives a license with no edition, as the tests show.
            license = new CommonLicense<SampleFeature>(compLic);
        }
    }

    /*
    * a Pilot feature available from its least edition on, except on the excluded editions
    * */
    public static class SampleFeature implements Feature {
        private final LicEditionV2 leastEdition;
        private final List<LicEditionV2> excludeEditions;

        public SampleFeature(LicEditionV2 leastEdition, LicEditionV2... excludeEditions) {
            this.leastEdition = leastEdition;
            // Arrays.asList wraps the varargs array, so with none given the list is empty and no
            // edition is excluded.
            this.excludeEditions = Arrays.asList(excludeEditions);
        }

        @Override
        public String toString() {
            return "Sample feature from " + leastEdition;
        }

        @Override
        public LicEditionV2 getLeastEdition() {
            return leastEdition;
        }

        @Override
        public List<LicEditionV2> getExcludeEditions() {
            return excludeEditions;
        }

        @Override
        public String getCompName() {
            // Ties the feature to the PILOT component by its English name.
            return CompTypeV2.PILOT.getEnName();
        }
    }
}
