/*
 * Three unit kinds with codes 0 to 2; fromCode returns the kind whose code matches, or null
 * otherwise.
 */
package tordania.c.state;

public enum UnitType {
    FOOTMAN(0),
    HORSEMAN(1),
    MAGE(2);

    private int code;

    UnitType(int code) {
        this.code = code;
    }

    public static UnitType fromCode(int code) {
        for (UnitType type : UnitType.values())
            if (type.code == code)
                return type;

        return null;
    }
}
