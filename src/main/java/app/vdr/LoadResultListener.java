/*
 * Callback reporting whether a load finished successfully, as a single boolean.
 */
package app.vdr;

public interface LoadResultListener {
    void handleLoadResult(boolean success);
}
