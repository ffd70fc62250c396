/*
 * Concrete Port that adds nothing; callers set the inherited public fields directly.
 */
package co.mellevel.lib.model;

public class BasicPort extends Port{

}
