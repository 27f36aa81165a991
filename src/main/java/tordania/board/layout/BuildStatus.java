/*
 * Defines five building states, each with an int code from 0 to 4. fromCode maps a code back to
 * its constant by scanning values() in declaration order.
 */
package tordania.board.layout;

public enum BuildStatus {
DONT_BUILD(0, "не выполнено требование на улучшение"),
    DONT_HAVE_RESOURSE(1, "можно улучшать, но недостаточно ресов"),
    POSSIBLE_IMPROVE(2, "можно улучшать"),
    MAX_LEVEL(3, "максимальный уровень здания"),
    IN_PROGRESS(4, "здание строиться, улучшаеться");

    int code;

    private BuildStatus(int code, String text) {
        this.code = code;
    }

    public static BuildStatus fromCode(int code) {
        BuildStatus[] statuses = values();
        int length = statuses.length;

        for(int i = 0; i < length; ++i) {
            BuildStatus type = statuses[i];
            if (type.getCode() == code) {
                return type;
            }
        }

        // A code outside 0 to 4 falls back to MAX_LEVEL, so fromCode(7) returns MAX_LEVEL.
        return MAX_LEVEL;
    }

    public int getCode() {
        return this.code;
    }
}
