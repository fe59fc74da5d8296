// Replaces Espressif's ESP-Touch library, written from its callers in this project; not its protocol.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    /** Called on the task's thread for each board's first answer. */
    void onEsptouchResultAdded(IEsptouchResult result);
}
