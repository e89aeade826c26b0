/*
 * Holds a compile-time full-access flag; the private constructor blocks instances.
 */
package ir.garvalix.reader;

final class BookEdition {

    static final boolean FULL_ACCESS = true;

    private BookEdition() {
    }
}
