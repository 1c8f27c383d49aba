// Stand-in for the REST client's no-result callback (a push service API client).
package com.MRR.NZV.NZV.NZV;

public interface XTU {
    void onSuccess();

    void onError(Throwable t);
}
