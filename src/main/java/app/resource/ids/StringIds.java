/*
 * Declares two public integer constants on a final holder class.
 */
package app.resource.ids;

public final class StringIds {
    public static final int firstId = 2131623994;
    public static final int secondId = 2131623995;
}
