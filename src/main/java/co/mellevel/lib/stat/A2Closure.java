/*
 * Declares an empty final package-private class with no members.
 */
package co.mellevel.lib.stat;

final class A2Closure {}
