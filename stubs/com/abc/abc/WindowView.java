/*
 * Stand-in for the overlay window view of the native activity: a plain view that shows nothing.
 */
package com.abc.abc;

import android.content.Context;
import android.view.View;

public class WindowView extends View {
    public WindowView(Context context) {
        super(context);
    }
}
