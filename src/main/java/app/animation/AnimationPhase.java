/*
 * Four animation states: two resting endpoints and two timed transitions between them.
 */
package app.animation;

public enum AnimationPhase {
    START_TO_END,
    END_TO_START,
    START,
    END
}
