/*
 * Holds the one accent colour, an opaque ARGB int that BillingYear paints its buy buttons with.
 */
package com.dravotra.notedex;

import android.graphics.Color;

public class AppColors {
    public static final int accentColor = Color.argb(255, 0, 127, 255);
}
