// Stand-in for the REST client's binary-response callback (a push service API client).
package com.MRR.NZV.NZV.NZV;

public interface OJW {
    void onSuccess(byte[] response, String contentType);

    void onError(Throwable t);
}
