/*
 * Callback with one method that signals a model file finished loading successfully.
 */
package model.callback;

public interface ModelLoadListener {

    void modelFileLoadSuccess();
}
