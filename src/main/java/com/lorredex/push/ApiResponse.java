/*
 * Pairs a JSON payload with a PushStatus so one return value carries both.
 */
package com.lorredex.push;

import org.json.JSONObject;

final class ApiResponse{
  public JSONObject data;
  public PushStatus status;

  public ApiResponse(JSONObject data, PushStatus pushStatus) {
    this.data = data;
    this.status = pushStatus;
  }
}
