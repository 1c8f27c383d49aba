// Stand-in for the REST client's request hook (a push service API client): it may change a
// request's parameters just before they are sent, and the returned map is what gets sent.
package com.MRR.NZV.NZV.NZV;

import java.util.Map;

public interface YCE {
    Map<String, ? extends Object> beforeSendingRequest(Map<String, Object> params);
}
