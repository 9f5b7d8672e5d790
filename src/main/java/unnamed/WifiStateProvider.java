/*
 * A single question a context answers about its current network.
 */
package unnamed;

/**
 * Implemented by contexts that track the network; only a connected Wi-Fi network counts.
 */
public interface WifiStateProvider {
    boolean isNetworkConnected();
}
