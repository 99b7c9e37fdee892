/*
 * Checks that VListMenuItemView, put in place of appcompat's menu row during inflation, caps an
 * unbounded measure at 280 dp. measuredRow inflates the row through a factory that swaps in the
 * class, sets its title and measures it with no limit, as a popup does. The test then compares a
 * long title against a short one.
 */
package com.minelin.funtouchui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.vivo.SmartKey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 17: appcompat's menu row layout inflated with VListMenuItemView in place of its row class. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VListMenuItemViewTest {
    private static View measuredRow(String title) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);
        // cloneInContext gives this inflater a factory slot of its own, since a factory can be set
        // only once per inflater.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context viewContext, AttributeSet attrs) {
                // Only the row class is swapped; returning null lets the inflater build every
                // other view itself.
                return name.endsWith(".ListMenuItemView") ? new VListMenuItemView(viewContext, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
                return onCreateView(null, name, viewContext, attrs);
            }
        });
        View row = inflater.inflate(R.layout.abc_list_menu_item_layout, null);
        // Fails early if the factory was not used for the root row.
        assertTrue(row instanceof VListMenuItemView);
        ((TextView) row.findViewById(R.id.title)).setText(title);
        // A menu popup measures each row unbounded to find the widest.
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        row.measure(unbounded, unbounded);
        return row;
    }

    @Test
    public void wideRowIsMeasuredAgainAt280dp() {
        String longTitle = "A menu entry whose title runs far wider than any menu on a phone is meant to be";
        // At xhdpi one dp is two pixels, so 280 dp is exactly 560 px, and the long title must hit
        // that cap.
        assertEquals(560, measuredRow(longTitle).getMeasuredWidth());
        int shortWidth = measuredRow("Copy").getMeasuredWidth();
        // The short row must stay under the cap, which shows the width is not simply fixed at 560
        // for every row.
        assertTrue("short row " + shortWidth, shortWidth > 0 && shortWidth < 560);
    }
}
