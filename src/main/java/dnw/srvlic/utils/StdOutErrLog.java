/*
 * Declares an empty class with no fields or methods.
 */
package dnw.srvlic.utils;

public class StdOutErrLog {
}
