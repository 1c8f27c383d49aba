// Stand-in for the REST client's remoting callback (a push service API client): it receives a
// call's raw response body, or the error.
package com.MRR.NZV.MRR.NZV;

public interface NZV_2 {
    void onSuccess(String response);

    void onError(Throwable t);
}
