/*
 * Callback that is handed a VdrData object through onVdrDataReceived.
 */
package app.vdr;

import vdrmodel.VdrData;

public interface VdrDataListener {
    void onVdrDataReceived(VdrData vdrData);
}
