/*
 * In GESTURE mode a confirmed single tap toggles the player controller.
 */
package app.lines;

public enum InteractionMode {
    WORDS,
    PLAYER,
    GESTURE
}
