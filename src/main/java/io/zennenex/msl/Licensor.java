package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.zookeeper.LicZooKeeper;

import org.apache.zookeeper.Watcher;

/**
 * In a service ,we expect that will be only one Licensor in the service
 * and call 
 * <code>setupLicense()</code> to load the License . 
 * the {@link License} should cached in subclasses of {@link Licensor}
 *
 */ 

public abstract class Licensor {
    String licenseZKQuorum;
    CompLicInfoV2.CompTypeV2 licenseType;
    Watcher watcher;
    LicZooKeeper licenseZK;

    public Licensor(String licenseZKQuorum, CompLicInfoV2.CompTypeV2 licenseType, Watcher watcher) {
        this.licenseZKQuorum = licenseZKQuorum;
        this.licenseType = licenseType;
        this.watcher = watcher;
    }

    /*
    * setup the license
    * */
    public void setupLicense() throws Exception {
        // The order matters: loading needs an open client, and the client is closed afterwards so
        // only the license built by the subclass stays held.
        createZKConnection();
        loadLicense();
        closeZKConnection();
    }


    /*
    * have to create a new temporary zookeeper client to go down the znode which store the license info
    * close the client immediately after loading the license
    * */
    private void createZKConnection() throws Exception {
        // A repeated setupLicense closes the previous client before opening a new one.
        if (licenseZK != null) {
            licenseZK.close();
        }
        licenseZK = new LicZooKeeper(licenseZKQuorum, watcher, licenseType);
    }


    /*
    * close the temporary zookeeper client
    * */
    private void closeZKConnection() {
        if (licenseZK != null) {
            licenseZK.close();
        }
    }


    /*
    * load the license from the znode
    * */
    private void loadLicense() {
        // Any missing step returns without calling createLicenseInstance, so a previously created
        // license instance is kept as is.
        if (licenseZK == null) {
            return;
        }

        LicInfoWithErrorCodeV2 newlicenseWithErrorCode = licenseZK.getLicense();
        if (newlicenseWithErrorCode == null) {
            return;
        }

        LicInfoV2 newlicense = newlicenseWithErrorCode.getLicenseInfo();
        if (newlicense == null) {
            return;
        }

        // If the map has no entry for this type, createLicenseInstance receives null;
        // CommonLicense then reports no edition and no available features.
        CompLicInfoV2 licInfoV2 = newlicense.getCompMap().get(licenseType);
        createLicenseInstance(licInfoV2);
    }


    /*
    * each type of license should create its own license instance
    * */
    public abstract void createLicenseInstance(CompLicInfoV2 compLic);
}
