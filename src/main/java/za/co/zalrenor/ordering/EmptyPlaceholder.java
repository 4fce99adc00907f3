/*
 * Declares an empty class with no fields or methods.
 */
package za.co.zalrenor.ordering;

public class EmptyPlaceholder {
}
