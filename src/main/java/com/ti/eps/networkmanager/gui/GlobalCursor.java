/*
 * Switches the cursor of every window that exists at call time between the wait and the default
 * shape.
 */
package com.ti.eps.networkmanager.gui;

import java.awt.Cursor;
import java.awt.Window;

public final class GlobalCursor {

    /**
     * Sets the wait cursor, or the default one, on every open window of the program.
     */
    public static void waitCursorEnabled(boolean enabled) {
        Cursor cursor = enabled ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor();
        // Windows opened afterwards are not touched.
        for (Window window : Window.getWindows()) {
            window.setCursor(cursor);
        }
    }
}
