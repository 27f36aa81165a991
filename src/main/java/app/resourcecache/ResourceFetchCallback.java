/*
 * Handles the result of one resource download. The body goes through ResourceCache.xorBytes with
 * the shared buffer, and its length and last three bytes are checked against the DataInfoSize and
 * DataInfoEnd headers. If both match, the body is stored with a type taken from DataInfo.
 * Otherwise the download is requested again from fallbackName, and when no retries remain
 * ResourceCache.listener is notified.
 */
package app.resourcecache;

import app.event.ActionCodes;
import app.expr.eval.Element2;

import com.ralretro.net.FetchCallback;

import java.util.Map;

class ResourceFetchCallback implements FetchCallback {
    final String resourceName;
    final int retries;
    final String fallbackName;
    final ResourceCache cache;

    ResourceFetchCallback(ResourceCache cache, String resourceName, int retries, String fallbackName) {
        this.cache = cache;
        this.resourceName = resourceName;
        this.retries = retries;
        this.fallbackName = fallbackName;
    }

    @Override
    public void onFetched(Map headers, byte[] result) {
        byte type;
        if (result != null) {
            result = ResourceCache.xorBytes(result, ResourceCache.buffer, false);
        }
        String info = (String)headers.get("DataInfo");
        String sizeStr = (String)headers.get("DataInfoSize");
        String endStr = (String)headers.get("DataInfoEnd");
        String actualBytes = "";
        String endBytes = "";
        if (result != null && result.length > 3) {
            actualBytes = "" + result.length;
            // Joins the signed decimal values of the last three bytes without separators, e.g.
            // bytes -1, 10, 3 give "-1103", and the header must equal that exact string.
            endBytes = "" + (int)result[result.length - 3] + (int)result[result.length - 2] + (int)result[result.length - 1];
        }
        if (result != null && result.length > 3 && actualBytes.equals(sizeStr) && endBytes.equals(endStr)) {
            // The type is the digit after an optional leading '-', e.g. DataInfo "-3" gives 3 and
            // "7" gives 7. A missing or empty header gives 0.
            type = info != null && info.length() > 0 ? (info.charAt(0) == '-' ? (byte)(info.charAt(1) - 48) : (byte)(info.charAt(0) - 48)) : 0;
            this.cache.saveToStore(this.resourceName, result, type);
        } else {
            // -1 means unlimited retries and is passed on unchanged. A positive count is passed on
            // decreased by one, so a count of 2 allows two more downloads before the listener
            // branch.
            if (this.retries == -1 || this.retries > 0) {
                this.cache.downloadFile(this.fallbackName, this.resourceName, this.retries == -1 ? -1 : this.retries - 1);
            } else if (ResourceCache.listener != null) {
                Element2.defaultView.handleEvent(new Element2(Element2.defaultView, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ADDDIL, ResourceCache.listener));
                // Clearing the listener after sending the event means only the first exhausted
                // download fires it.
                ResourceCache.listener = null;
            }
        }
    }
}
