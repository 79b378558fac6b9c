/*
 * Declares an empty interface with no methods for other types to implement.
 */
package app.ixnovan.utsushite.copy.view.selection;

public interface ClipTarget {
}
