/*
 * Runs LicZooKeeper against an in-process ZooKeeper server, started once for the class on a free
 * loopback port, with a fresh client for each test. It covers nested znode creation, encrypted
 * data, giving up after the retries, the fallback to a default evaluation license built from the
 * start-time znode, cluster sizing from status znodes, and edition gating through the example
 * licensor. The server's data outlives each test, so tests that depend on a znode being absent
 * remove it first.
 */
package dnw.srvlic.zookeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dnw.srvlic.info.v2.CompLicInfoV2.CompTypeV2;
import dnw.srvlic.info.v2.CompLicInfoV2.LicEditionV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.info.v2.LicVeriErrorCodeV2;
import dnw.srvlic.utils.LicUtils;
import io.zennenex.msl.CommonLicense;
import io.zennenex.pilot.license.PilotLicenseExample;
import io.zennenex.pilot.license.PilotLicenseExample.PilotLicensor;
import io.zennenex.pilot.license.PilotLicenseExample.SampleFeature;
import io.zennenex.pilot.license.PilotZnodeWatcher;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicZooKeeperTest {
    /**
     * The expected support start day, 20260101, in the default-license asserts comes from this
     * timestamp.
     */
    private static final long START = LicUtils.stringDateToTimestamp("20260101");

    @ClassRule
    public static TemporaryFolder dataDir = new TemporaryFolder();
    private static ServerCnxnFactory server;
    private static String quorum;
    private LicZooKeeper zk;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and 60 caps the number of client connections.
        server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
        // Snapshots and transaction logs both go to the temporary folder, with a tick time of 2000
        // ms.
        server.startup(new ZooKeeperServer(dataDir.getRoot(), dataDir.getRoot(), 2000));
        quorum = "127.0.0.1:" + server.getLocalPort();
    }

    @AfterClass
    public static void stopServer() {
        server.shutdown();
    }

    @Before
    public void connect() throws Exception {
        // Each test gets its own client, which is closed after the test so sessions do not carry
        // over.
        zk = new LicZooKeeper(quorum, new PilotZnodeWatcher(), CompTypeV2.PILOT);
    }

    @After
    public void close() {
        zk.close();
    }

    @Test
    public void createsEncryptsAndDeletesZNodes() throws Exception {
        String path = "/job/nested/node";
        // Creating the leaf also created its parent, which a plain ZooKeeper create would refuse.
        zk.createIfNotExists(path, CreateMode.PERSISTENT);
        assertNotNull(zk.exists("/job/nested", false));
        // A version of -1 matches any version. Reading through getEcryptData returns the plain
        // bytes, while raw getData does not, so the stored data is encrypted.
        zk.setEcryptData(path, "secret".getBytes(), -1);
        assertArrayEquals("secret".getBytes(), zk.getEcryptData(path, false, new Stat()));
        assertFalse(Arrays.equals("secret".getBytes(), zk.getData(path, false, new Stat())));
        zk.delete(path, -1);
        assertNull(zk.exists(path, false));
    }

    @Test(timeout = 30000)
    public void givesUpOnceTheRetriesAreSpent() throws Exception {
        int port;
        // Binding and then closing the socket leaves a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // With nothing listening, exists keeps failing until the retries run out and then surfaces
        // ConnectionLossException; the test timeout bounds the wait.
        LicZooKeeper unreachable = new LicZooKeeper("127.0.0.1:" + port, 2000, new PilotZnodeWatcher(), 2, 10, CompTypeV2.PILOT);
        try {
            assertThrows(KeeperException.ConnectionLossException.class, () -> unreachable.exists("/license", false));
        } finally {
            unreachable.close();
        }
    }

    @Test
    public void licenseFallsBackToTheDefaultFromStartTime() throws Exception {
        // A start time left by another test is removed so this test begins without one.
        if (zk.exists(LicZooKeeper.STARTTIME_ZNODE, false) != null) {
            zk.delete(LicZooKeeper.STARTTIME_ZNODE, -1);
        }
        // Without a start time no default license can be built, so getLicense returns null.
        assertNull(zk.getLicense());

        // Once a start time exists, the fallback is the default evaluation license, with E0,
        // support from 20260101 and a cluster size of 50.
        PilotLicenseExample.writeStartTime(zk, START);
        assertDefaultLicense(zk.getLicense(), 50);

        // a license that does not verify
        for (String path : new String[]{LicZooKeeper.LICENSE_ZNODE, LicZooKeeper.SERVERKEY_ZNODE, LicZooKeeper.SERINO_ZNODE}) {
            zk.createIfNotExists(path, CreateMode.PERSISTENT);
            // Each license znode first gets encrypted "QQ==". The license znode is then
            // overwritten with raw bytes that do not decrypt to a valid license.
            zk.setEcryptData(path, "QQ==".getBytes(), -1);
        }
        zk.setData(LicZooKeeper.LICENSE_ZNODE, "not a license".getBytes(), -1);
        assertDefaultLicense(zk.getLicense(), 50);
        // getLicenseWithST also falls back to a default, but with a cluster size of 250, the size
        // of the TOS default.
        assertDefaultLicense(zk.getLicenseWithST(LicZooKeeper.STARTTIME_ZNODE), 250);
    }

    @Test
    public void clusterSizeSumsTheStatusZNodes() throws Exception {
        // With no status znodes the size is -1. Once two status znodes carry 7 and 5, the reported
        // size is their sum, 12.
        assertEquals(-1, zk.getClusterSize());
        zk.createIfNotExists(zk.getStatusZNodePath(), CreateMode.PERSISTENT);
        assertTrue(zk.updateAndWatchStatusZNode("7".getBytes()));
        // A second path under /status/pilot is counted too, so the sum covers every child rather
        // than only this client's own node.
        zk.createIfNotExists("/status/pilot/other", CreateMode.PERSISTENT);
        assertTrue(zk.updateAndWatchStatusZNode("/status/pilot/other", "5".getBytes()));
        assertEquals(12, zk.getClusterSize());
    }

    @Test
    public void licensorGatesFeaturesByTheEdition() throws Exception {
        PilotLicenseExample.writeStartTime(zk, START);
        PilotLicensor licensor = new PilotLicensor(quorum);
        licensor.setupLicense();
        CommonLicense<SampleFeature> license = licensor.license;
        // The default evaluation edition for PILOT is WAREHOUSE. A feature from ENTERPRISE is
        // available and one from SUBSCRIPTION is not. Excluding WAREHOUSE shuts out a feature that
        // starts at STANDARD.
        assertEquals(LicEditionV2.WAREHOUSE, license.getEdition());
        assertTrue(license.isAvailableOf(new SampleFeature(LicEditionV2.ENTERPRISE)));
        assertFalse(license.isAvailableOf(new SampleFeature(LicEditionV2.SUBSCRIPTION)));
        assertFalse(license.isAvailableOf(new SampleFeature(LicEditionV2.STANDARD, LicEditionV2.WAREHOUSE)));

        // Without component info the license has no edition, and it does not offer even a feature
        // from APACHE.
        CommonLicense<SampleFeature> noComponent = new CommonLicense<SampleFeature>(null);
        assertNull(noComponent.getEdition());
        assertFalse(noComponent.isAvailableOf(new SampleFeature(LicEditionV2.APACHE)));
    }

    /**
     * Asserts a successful fallback: E0 and the default start day, plus the cluster size that
     * tells the two defaults apart.
     */
    private static void assertDefaultLicense(LicInfoWithErrorCodeV2 license, int clusterSize) {
        assertEquals(LicVeriErrorCodeV2.E0, license.getErrorCode());
        assertEquals("20260101", license.getLicenseInfo().getSupportStartDay());
        assertEquals(clusterSize, license.getLicenseInfo().getClusterSize());
    }
}
