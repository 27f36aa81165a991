/*
 * Four skill kinds, with integer codes 0 to 3 returned by getCode.
 */
package tordania.c.state;

public enum SkillType {
    TAUNT(0),
    SHIELD(1),
    HEAL(2),
    STUN(3);

    private int code;

    SkillType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
