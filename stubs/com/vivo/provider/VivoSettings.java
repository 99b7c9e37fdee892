// Stand-in for the phone's extra settings names, com.vivo.provider.VivoSettings: the names of the
// per-user system settings that this app reads.
package com.vivo.provider;

public class VivoSettings {
    public static final class System {
        /** 1 while the phone is in visitor mode. */
        public static final String VISIT_MODE = "vivo_visit_mode";
        /** 1 when incoming calls are answered by voice. */
        public static final String VCONTROL_INCOMING_CALL = "vcontrol_incoming_call";
    }
}
