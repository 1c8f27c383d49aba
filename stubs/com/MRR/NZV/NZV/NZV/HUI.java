// Stand-in for the REST client's single-object callback (a push service API client).
package com.MRR.NZV.NZV.NZV;

public interface HUI<T> {
    void onSuccess(T object);

    void onError(Throwable t);
}
