/*
 * Holds one integer constant that the billing screen passes as its buy button's background color.
 */
package app.resource.ids;

public final class ColorIds {
    public static final int black = 2131165294;
}
