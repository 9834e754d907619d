/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package utils;

public class TagsList {

}
