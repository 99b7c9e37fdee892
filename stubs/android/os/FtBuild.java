// Stand-in for the phone's build information class android.os.FtBuild: the ROM version comes from
// the system property ro.vivo.rom.version ("rom_9.0" or "9.0"), 9.0 where it is not set.
package android.os;

public class FtBuild {
    public static float getRomVersion() {
        String value = SystemProperties.get("ro.vivo.rom.version", "9.0");
        try {
            return Float.parseFloat(value.replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }
}
