/*
 * Three constants whose name() strings are exactly message, event and track.
 */
package com.lorredex.push;

enum EventType {
  message,
  event,
  track
}
