/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package app.core;

public abstract class ReservedBaseTwo {}
