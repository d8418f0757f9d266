/*
 * Constants naming a ZooKeeper version by its major, minor and micro numbers and a qualifier.
 */
package org.apache.zookeeper.version;

public interface Info {
    int MAJOR = 3;
    int MINOR = 4;
    int MICRO = 5;
    String QUALIFIER = "zennenex";
    int REVISION = -1;
    String BUILD_DATE = "07/23/2015 03:03 GMT";
}
