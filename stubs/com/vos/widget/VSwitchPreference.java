// Stand-in for the phone's widget library switch row com.vos.widget.VSwitchPreference: the androidx
// SwitchPreferenceCompat as it is.
package com.vos.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

public class VSwitchPreference extends SwitchPreferenceCompat {
    public VSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
