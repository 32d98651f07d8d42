/*
 * Declares an empty class with no fields or methods.
 */
package lormedor.player.common;

public class PlayerSync {
}
