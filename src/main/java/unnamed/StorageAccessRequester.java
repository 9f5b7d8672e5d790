/*
 * StorageAccess calls this on a context that implements it, then waits on StorageAccess.lock.
 */
package unnamed;

/**
 * Asks the user for write access to a secondary storage volume (SD card).
 */
public interface StorageAccessRequester {

    enum Reason {
        DELETE
    }

    void requestStorageAccess(Reason reason);
}
