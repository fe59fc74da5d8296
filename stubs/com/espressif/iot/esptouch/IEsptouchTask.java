// Replaces Espressif's ESP-Touch library, written from its callers in this project; not its protocol.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /** Ends a running executeForResults at once with one cancelled result. */
    void interrupt();

    /**
     * Blocks until expectCount boards have answered (all that answer in time when it is 0 or less)
     * or the time is up; null when the local port can't be had.
     */
    List<IEsptouchResult> executeForResults(int expectCount);
}
