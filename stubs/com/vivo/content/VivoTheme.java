// Stand-in for the phone's theme engine com.vivo.content.VivoTheme: an icon counts as a system icon
// when it is one of the platform's own resources (package id 0x01).
package com.vivo.content;

import android.content.res.Resources;

public class VivoTheme {
    public static boolean isSystemIcon(Resources res, int iconId) {
        return (iconId >>> 24) == 0x01;
    }
}
