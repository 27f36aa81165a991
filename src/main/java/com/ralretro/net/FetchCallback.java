package com.ralretro.net;

import java.util.Map;

/**
 * Receives the result of a FileFetcher request.
 */
public interface FetchCallback {

    /**
     * Called once per request, on the fetcher's own thread. headers maps each header name the
     * request asked for to its value (a name the response lacks is absent); body is null when the
     * request failed.
     */
    void onFetched(Map headers, byte[] body);
}
