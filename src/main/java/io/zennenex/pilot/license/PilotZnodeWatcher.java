/*
 * A ZooKeeper Watcher whose callback has no body, so notifications it receives have no effect.
 */
package io.zennenex.pilot.license;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class PilotZnodeWatcher implements Watcher {
    /*
    * events are ignored
    * */
    @Override
    public void process(WatchedEvent event) {
    }
}
