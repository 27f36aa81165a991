/*
 * Two action kinds, each carrying the integer code returned by getValue.
 */
package tordania.c.state;

public enum ActionType {
    SKIP(0),
    ATTACK(1);

    private int value;

    ActionType(int code) {
        this.value = code;
    }

    public int getValue() {
        return value;
    }
}
