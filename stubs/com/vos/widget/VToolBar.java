// Stand-in for the phone's widget library toolbar com.vos.widget.VToolBar: the androidx Toolbar with
// a switch for its navigation (back) icon.
package com.vos.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class VToolBar extends Toolbar {
    public VToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigationIconVisible(boolean visible) {
        if (visible) {
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        } else {
            setNavigationIcon(null);
        }
    }
}
