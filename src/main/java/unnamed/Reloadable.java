/*
 * Implementers decide what reloading means; callers only invoke reload.
 */
package unnamed;

/**
 * A page or screen that reloads its content, e.g. after a rescan or a changed sort or view option.
 */
public interface Reloadable {
    void reload();
}
