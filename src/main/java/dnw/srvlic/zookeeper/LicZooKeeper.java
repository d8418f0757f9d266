/*
 * Wraps a ZooKeeper client so that reads, writes, creates and deletes are retried on connection
 * loss, session expiry or operation timeout, replacing the client with a new session between
 * attempts until a per-call retry budget is spent. On top of this, getLicense reads the license
 * plus its server key, serial number and start time from fixed znodes, decrypting all but the
 * license through the LicCoder, and falls back to a default evaluation license when verification
 * or a read fails. Status znodes under /status/<component> hold encrypted per-process counts that
 * getClusterSize sums. The zk field is the shared state, swapped on every reconnect.
 */
package dnw.srvlic.zookeeper;

import dnw.srvlic.crypto.LicCoder;
import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.info.v2.LicVeriErrorCodeV2;
import dnw.srvlic.licver.v2.LicVerifierV2;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

public class LicZooKeeper {

    public static final String ZK_QUORUM = "license.zookeeper.quorum";
    public static final int DEFAULT_SESSIONTIMEOUT = 30000;
    public static final int DEFAULT_MAXRETRIES = 3;
    public static final int DEFAULT_RETRY_INTERVALMILLIS = 1000;
    public static final String LICENSE_ZNODE = "/license";
    public static final String STARTTIME_ZNODE = "/starttime";
    public static final String SERVERKEY_ZNODE = "/serverkey";
    public static final String SERINO_ZNODE = "/serino";
    public static final String STATUS_ZNODE = "/status";
    /**
     * Placeholder content, a single '0' byte, written into every znode that createIfNotExists
     * creates.
     */
    public static final byte[] DEFAULT_NODE_DATA = new byte[]{'0'};
    /**
     * Volatile because reconnectAfterExpiration replaces the client while other threads may be
     * issuing calls through it.
     */
    private volatile ZooKeeper zk;
    private int maxRetries;
    private int retryIntervalMillis;
    private Watcher watcher;
    private int sessionTimeout;
    private String quorumServers;
    private CompLicInfoV2.CompTypeV2 component;
    /**
     * Decrypts what getEcryptData reads and encrypts what setEcryptData writes; the /license node
     * is read without it.
     */
    private LicCoder encryptor;

    public LicZooKeeper(String quorumServers, Watcher watcher, CompLicInfoV2.CompTypeV2 component) throws Exception {
        this(quorumServers, DEFAULT_SESSIONTIMEOUT, watcher, DEFAULT_MAXRETRIES,
                DEFAULT_RETRY_INTERVALMILLIS, component, new LicCoder());
    }

    public LicZooKeeper(String quorumServers, int sessionTimeout, Watcher watcher, int maxRetries, int retryIntervalMillis, CompLicInfoV2.CompTypeV2 component) throws Exception {
        this(quorumServers, sessionTimeout, watcher, maxRetries, retryIntervalMillis, component, new LicCoder());
    }

    public LicZooKeeper(String quorumServers,
        int sessionTimeout,
        Watcher watcher,
        int maxRetries,
        int retryIntervalMillis,
        CompLicInfoV2.CompTypeV2 component,
        LicCoder encryptor)
        throws IOException
    {
        // The ZooKeeper constructor returns before the session is established, so early operations
        // may hit CONNECTIONLOSS and take the retry path; false refuses read-only mode.
        this.zk = new ZooKeeper(quorumServers, sessionTimeout, watcher, false);
        this.maxRetries = maxRetries;
        this.retryIntervalMillis = retryIntervalMillis;
        this.watcher = watcher;
        this.sessionTimeout = sessionTimeout;
        this.quorumServers = quorumServers;
        this.component = component;
        this.encryptor = encryptor;
    }

    public void reconnectAfterExpiration()
        throws IOException, InterruptedException, KeeperException
    {
        // Closing the old client ends its session, which removes any ephemeral znodes that session
        // owned, such as status nodes created in EPHEMERAL mode.
        this.zk.close();
        this.zk = new ZooKeeper(this.quorumServers, this.sessionTimeout, this.watcher, false);
        // The new client carries no watches, so the license watch is registered again; this call
        // is not retried, and its exceptions are swallowed when reached through retryOrThrow.
        this.zk.exists(LICENSE_ZNODE, this.watcher);
    }

    public void delete(String path, int version)
        throws InterruptedException, KeeperException
    {
        // Each call gets a fresh Retry, so operations never share a retry budget.
        Retry retry = getRetry();
        boolean isRetry = false;
        while (true) {
            try {
                this.zk.delete(path, version);
                return;
            } catch (KeeperException e) {
                switch (e.code()) {
                case CONNECTIONLOSS:
                case SESSIONEXPIRED:
                case OPERATIONTIMEOUT:
                    // Throws the original exception once the budget is spent; otherwise the client
                    // has been replaced, and the loop waits, counts the attempt and repeats the
                    // delete.
                    retryOrThrow(retry, e, "delete");
                    retry.sleepUntilNextRetry();
                    retry.useRetry();
                    isRetry = true;
                    break;
                // After a retry, NONODE can mean an earlier attempt removed the node before its
                // reply was lost, so it counts as success; on the first attempt the case falls
                // through to the rethrow.
                case NONODE:
                    if (isRetry) {
                        return;
                    }
                default:
                    throw e;
                }
            }
        }
    }

    public Stat exists(String path, Watcher watcher)
        throws KeeperException, InterruptedException
    {
        Retry retry = getRetry();
        while (true) {
            try {
                // The watcher form registers the given watcher, while the boolean overload uses
                // the client's default watcher, the one passed to the constructor; both run the
                // same retry loop.
                return this.zk.exists(path, watcher);
            } catch (KeeperException e) {
                switch (e.code()) {
                case CONNECTIONLOSS:
                case SESSIONEXPIRED:
                case OPERATIONTIMEOUT:
                    retryOrThrow(retry, e, "exists");
                    retry.sleepUntilNextRetry();
                    retry.useRetry();
                    break;
                default:
                    throw e;
                }
            }
        }
    }

    public Stat exists(String path, boolean watch)
        throws KeeperException, InterruptedException
    {
        Retry retry = getRetry();
        while (true) {
            try {
                return this.zk.exists(path, watch);
            } catch (KeeperException e) {
                switch (e.code()) {
                case CONNECTIONLOSS:
                case SESSIONEXPIRED:
                case OPERATIONTIMEOUT:
                    retryOrThrow(retry, e, "exists");
                    retry.sleepUntilNextRetry();
                    retry.useRetry();
                    break;
                default:
                    throw e;
                }
            }
        }
    }

    public List<String> getChildren(String path, Watcher watcher)
        throws KeeperException, InterruptedException
    {
        Retry retryCounter = getRetry();
        while (true) {
            try {
                // Returns child names only, not full paths, in no guaranteed order.
                return this.zk.getChildren(path, watcher);
            } catch (KeeperException e) {
                switch (e.code()) {
                case CONNECTIONLOSS:
                case SESSIONEXPIRED:
                case OPERATIONTIMEOUT:
                    retryOrThrow(retryCounter, e, "getChildren");
                    retryCounter.sleepUntilNextRetry();
                    retryCounter.useRetry();
                    break;
                default:
                    throw e;
                }
            }
        }
    }

    public List<String> getChildren(String path, boolean watch)
        throws KeeperException, InterruptedException
    {
        Retry retry = getRetry();
        while (true) {
            try {
                return this.zk.getChildren(path, watch);
            } catch (KeeperException e) {
                switch (e.code()) {
                case CONNECTIONLOSS:
                case SESSIONEXPIRED:
                case OPERATIONTIMEOUT:
                    retryOrThrow(retry, e, "getChildren");
                    retry.sleepUntilNextRetry();
                    retry.useRetry();
                    break;
                default:
                    throw e;
                }
            }
        }
    }

    public byte[] getData(String path, Watcher watcher, Stat stat)
        throws KeeperException, InterruptedException
    {
        Retry retry = getRetry();
        while (true) {
            try {
                // The stat argument is filled in with the node's metadata on success.
                return this.zk.getData(path, watcher, stat);
            } catch (KeeperException e) {
                switch (e.code()) {
                case CONNECTIONLOSS:
                case SESSIONEXPIRED:
                case OPERATIONTIMEOUT:
                    retryOrThrow(retry, e, "getData");
                    retry.sleepUntilNextRetry();
                    retry.useRetry();
                    break;
                default:
                    throw e;
                }
            }
        }
    }

    public byte[] getData(String path, boolean watch, Stat stat)
        throws KeeperException, InterruptedException
    {
        Retry retry = getRetry();
        while (true) {
            try {
                return this.zk.getData(path, watch, stat);
            } catch (KeeperException e) {
                switch (e.code()) {
                case CONNECTIONLOSS:
                case SESSIONEXPIRED:
                case OPERATIONTIMEOUT:
                    retryOrThrow(retry, e, "getData");
                    retry.sleepUntilNextRetry();
                    retry.useRetry();
                    break;
                default:
                    throw e;
                }
            }
        }
    }

    public Stat setData(String path, byte[] data, int version)
        throws KeeperException, InterruptedException
    {
        Retry retry = getRetry();
        while (true) {
            try {
                return this.zk.setData(path, data, version);
            } catch (KeeperException e) {
                switch (e.code()) {
                case CONNECTIONLOSS:
                case SESSIONEXPIRED:
                case OPERATIONTIMEOUT:
                    retryOrThrow(retry, e, "setData");
                    retry.sleepUntilNextRetry();
                    retry.useRetry();
                    break;
                // A BADVERSION after a lost reply can mean an earlier attempt already applied this
                // write and bumped the version; if the node now holds exactly the bytes being
                // written, its fresh stat is returned as success, otherwise the case falls through
                // and the original exception is thrown. Version -1 matches any version, so this
                // branch is reached only with an explicit version.
                case BADVERSION:
                    try {
                        Stat stat = new Stat();
                        // This reread is a plain client call without retries, and a
                        // KeeperException from it replaces the original one.
                        byte[] revData = this.zk.getData(path, false, stat);
                        if (bytesEqual(revData, data)) {
                            return stat;
                        }
                    } catch (KeeperException revKpe) {
                        throw revKpe;
                    }
                default:
                    throw e;
                }
            }
        }
    }
    
    public byte[] getEcryptData(String path, boolean watch, Stat stat) throws Exception{
        byte[] encryData = getData(path, watch, stat);
        // Decryption runs after the retried read, so a decryption failure is not retried and
        // surfaces as the thrown Exception.
        return  encryptor.decrypt(encryData);
    }
    
        public byte[] getEcryptData(String path, Watcher watch, Stat stat) throws Exception{
        byte[] encryData = getData(path, watch, stat);
        return  encryptor.decrypt(encryData);
    }
        
    public Stat setEcryptData(String path, byte[] data, int version) throws Exception{
        // Encrypting first means the BADVERSION comparison in setData works on encrypted bytes,
        // which match only if the encryptor gives the same output for the same input.
        byte[] encryData = encryptor.encrypt(data);
        return setData(path, encryData, version);
    }
    

    public String create(String path, byte[] data, List<ACL> acl, CreateMode createMode)
        throws KeeperException, InterruptedException
    {
        // Only PERSISTENT and EPHEMERAL are accepted; both sequential modes and any other mode
        // throw IllegalArgumentException before the server is contacted.
        switch (createMode) {
        case PERSISTENT:
        case EPHEMERAL:
            return createNonSequential(path, data, acl, createMode);
        case PERSISTENT_SEQUENTIAL:
        case EPHEMERAL_SEQUENTIAL:
            throw new IllegalArgumentException("Do not support PERSISTENT_SEQUENTIAL currently");
        default:
            throw new IllegalArgumentException("Unrecognized CreateMode: " + createMode);
        }
    }

    private String createNonSequential(String path, byte[] data, List<ACL> acl, CreateMode createMode)
        throws KeeperException, InterruptedException
    {
        Retry retryCounter = getRetry();
        boolean isRetry = false;
        while (true) {
            try {
                return this.zk.create(path, data, acl, createMode);
            } catch (KeeperException e) {
                switch (e.code()) {
                case CONNECTIONLOSS:
                case SESSIONEXPIRED:
                case OPERATIONTIMEOUT:
                    retryOrThrow(retryCounter, e, "create");
                    retryCounter.sleepUntilNextRetry();
                    retryCounter.useRetry();
                    isRetry = true;
                    break;
                // After a retry, NODEEXISTS may come from an earlier attempt that created the node
                // before its reply was lost; if the stored bytes equal the data just sent, the
                // path is returned as success, otherwise the case falls through to rethrow. On the
                // first attempt it is always rethrown.
                case NODEEXISTS:
                    if (!isRetry) {
                        throw e;
                    }

                    // Not retried, so a connection failure here propagates directly.
                    byte[] currentData = this.zk.getData(path, false, null);
                    if ((currentData != null) && (bytesEqual(currentData, data))) {
                        return path;
                    }
                default:
                    throw e;
                }
            }
        }
    }

    public String createIfNotExists(String path, CreateMode createMode)
        throws KeeperException, InterruptedException
    {
        // Missing ancestors are created first. Example: for "/status/x/y" lastIndexOf gives 9, so
        // "/status/x" is handled first, and within that "/status" has index 0 and stops the
        // recursion, so nodes are created top-down. Each ancestor gets the same createMode,
        // DEFAULT_NODE_DATA and an open ACL; an existing path returns at once with its data
        // untouched.
        if (exists(path, false) == null) {
            int parentEndIndex = path.lastIndexOf("/");
            if (parentEndIndex != 0) {
                String parentZNode = path.substring(0, parentEndIndex);
                createIfNotExists(parentZNode, createMode);
            }
            create(path, DEFAULT_NODE_DATA, ZooDefs.Ids.OPEN_ACL_UNSAFE, createMode);
        }
        return path;
    }

    public int getClusterSize() {
        // Same parent as getStatusZNodePath, so the children are the per-process status nodes.
        String basePath = "/status/" + this.component.name().toLowerCase();
        try {
            // -1 means the parent is missing or some call failed; a parent with no children gives
            // 0.
            if (exists(basePath, false) == null) {
                return -1;
            }
            int size = 0;
            for (String znode : getChildren(basePath, false)) {
                // Each child holds an encrypted decimal count decoded with the platform default
                // charset, and a child whose text is not an integer adds nothing. Example:
                // children holding "3", "2" and "x" give 5.
                String data = new String(getEcryptData(basePath + "/" + znode, false, new Stat()));
                try {
                    size += Integer.parseInt(data);
                } catch (NumberFormatException ignored) {
                }
            }
            return size;
        } catch (Exception e) {
        }
        return -1;
    }

    public String getStatusZNodePath() {
        StringBuilder sb = new StringBuilder("/status");
        sb.append("/");
        sb.append(this.component.name().toLowerCase());
        sb.append("/");
        // The JVM runtime name (on common JVMs pid@hostname) gives one child per process under the
        // component's node.
        sb.append(ManagementFactory.getRuntimeMXBean().getName());

        return sb.toString();
    }

    public boolean updateAndWatchStatusZNode(byte[] clusterSize) {
        String path = getStatusZNodePath();
        return updateAndWatchStatusZNode(path, clusterSize);
    }

    public boolean updateAndWatchStatusZNode(String path, byte[] clusterSize) {
        try {
            // Version -1 overwrites unconditionally, but the node must already exist: otherwise
            // setData fails with NONODE and this returns false. The exists call then re-arms the
            // instance watcher on this node, since ZooKeeper watches fire once.
            setEcryptData(path, clusterSize, -1);
            exists(path, this.watcher);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public LicInfoWithErrorCodeV2 getLicense() {
        LicInfoWithErrorCodeV2 licenseInfo;
        try {
            // Reading /license with the instance watcher means a later change to the license
            // triggers it; the license string is stored unencrypted, while the other nodes go
            // through the encryptor.
            String licenseStr = new String(getData(LICENSE_ZNODE, this.watcher, new Stat()));
            String serverKey = new String(getEcryptData(SERVERKEY_ZNODE, false, new Stat()));
            String serino = new String(getEcryptData(SERINO_ZNODE, false, new Stat()));

            // LicVerifierV2 checks the license against the decrypted server key and serial number;
            // a result without license info, or any exception up to and including the start time
            // read, sends control to the fallback.
            licenseInfo = LicVerifierV2.getLicenseInfo(licenseStr, serverKey, serino);
            long startTime = Long.valueOf(new String(getEcryptData(STARTTIME_ZNODE, false, new Stat()))).longValue();
            System.out.println("Get st from ZK: " + startTime);
            if (licenseInfo.getLicenseInfo() == null) {
                System.out.println("Can not get valid license from ZK, try to use the default license.");
                throw new Exception("Invalid License.");
            }

            System.out.println("Read license successfully.");
        } catch (Exception e) {
            try {
                System.out.println("Can not get valid license from ZK because Exception: " + e.getMessage() + ". Try to use the default " + "license");
                // The start time is read twice, once for the message and once to parse; any
                // failure here, a non-numeric value included, makes the method return null.
                String starttime = new String(getEcryptData(STARTTIME_ZNODE, false, new Stat()));
                long startTime = Long.valueOf(new String(getEcryptData(STARTTIME_ZNODE, false, new Stat()))).longValue();

                // The fallback license is built from the stored start time and tagged with error
                // code E0.
                licenseInfo = new LicInfoWithErrorCodeV2(LicInfoV2.getDefaultEvaluationLicenseInfo(startTime), LicVeriErrorCodeV2.E0);
                System.out.println("Use the default license from " + starttime);
            } catch (Exception ex) {
                System.out.println("Can not get default license because Exception: " + ex.getMessage());
                licenseInfo = null;
            }
        }

        return licenseInfo;
    }

    @Deprecated
    public LicInfoWithErrorCodeV2 getLicenseWithST(String starttimePath) {
        LicInfoWithErrorCodeV2 licenseInfo;
        try {
            String licenseStr = new String(getData(LICENSE_ZNODE, this.watcher, new Stat()));
            String serverKey = new String(getEcryptData(SERVERKEY_ZNODE, false, new Stat()));
            String serino = new String(getEcryptData(SERINO_ZNODE, false, new Stat()));

            licenseInfo = LicVerifierV2.getLicenseInfo(licenseStr, serverKey, serino);
            if (licenseInfo.getLicenseInfo() == null) {
                throw new Exception("Invalid License.");
            }
        } catch (Exception e) {
            try {
                // Unlike getLicense, the start time comes from the caller's path and is read only
                // on the fallback path, which builds the license with
                // getDefaultEvaluationLicenseInfoForTOS; a failure here returns null.
                long startTime = Long.valueOf(new String(getEcryptData(starttimePath, false, new Stat()))).longValue();
                licenseInfo = new LicInfoWithErrorCodeV2(LicInfoV2.getDefaultEvaluationLicenseInfoForTOS(startTime), LicVeriErrorCodeV2.E0);
            } catch (Exception ex) {
                licenseInfo = null;
            }
        }

        return licenseInfo;
    }

    public long getSessionId() {
        // Reflects the current client, so the id changes after each reconnect.
        return this.zk.getSessionId();
    }

    public void close() {
        try {
            // An interrupt during close is ignored and the method returns normally.
            this.zk.close();
        } catch (InterruptedException ignored) {
        }
    }

    public ZooKeeper.States getState() {
        return this.zk.getState();
    }

    public ZooKeeper getZooKeeper() {
        // Callers holding this reference keep the old, closed client after a reconnect; calling
        // again gives the current one.
        return this.zk;
    }

    public void sync(String path, AsyncCallback.VoidCallback cb, Object ctx) {
        // Passed straight through, without the retry loop.
        this.zk.sync(path, cb, ctx);
    }

    private boolean bytesEqual(byte[] left, byte[] right) {
        // The same reference, including both null, counts as equal; a single null does not.
        if (left == right) {
            return true;
        }
        if ((left == null) || (right == null)) {
            return false;
        }
        if (left.length != right.length) {
            return false;
        }
        for (int i = 0; i < left.length; i++) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    private void retryOrThrow(Retry retry, KeeperException e, String opName)
        throws KeeperException
    {
        // Every retryable code, connection loss and timeouts included, replaces the client with a
        // new session before the next attempt; reconnect failures are ignored, and the next
        // attempt runs on whatever client zk then holds. When shouldRetry is false the original
        // exception is rethrown unchanged.
        if (retry.shouldRetry()) {
            try {
                reconnectAfterExpiration();
            } catch (Exception ignored) {
            }
        } else {
            throw e;
        }
    }

    private Retry getRetry() {
        // The retry interval is taken in milliseconds.
        return new Retry(this.maxRetries, this.retryIntervalMillis, TimeUnit.MILLISECONDS);
    }
}
