/*
 * Declares an empty public class with no fields or methods.
 */
package skaf.warrior;

public class DataBindingInfo {
}
