// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.connect.response;

/**
 * Result of sending a command: 1 when the command was written to the stick, 0 when it was not.
 */
public interface SendResponse {
    void onResponse(Integer code);
}
