/*
 * Lists the kinds of object a map cell can hold, giving each one a small byte code and a Russian
 * label for display. The codes run from 0 to 39 without gaps, in the order the constants are
 * declared, so each code equals the constant's ordinal.
 */
package tordania.hud;

public enum MapObjectType {
		    /**
		     * Code 0 marks a cell with nothing worth showing, and the grouped ranges that follow
		     * start at 1.
		     */
		    EMPTY((byte) 0, "Пусто / незначимо"),

		    // === Замки и крепости (1–17) ===
		    CASTLE_NEUTRAL_LOW((byte) 1, "Малый нейтральный замок"),
		    CASTLE_NEUTRAL_MED((byte) 2, "Средний нейтральный замок"),
		    CASTLE_NEUTRAL_HIGH((byte) 3, "Большой нейтральный замок"),
		    CASTLE_RED_LOW((byte) 4, "Малый красный замок"),
		    CASTLE_RED_MED((byte) 5, "Средний красный замок"),
		    CASTLE_RED_HIGH((byte) 6, "Большой красный замок"),
		    CASTLE_BLUE_LOW((byte) 7, "Малый синий замок"),
		    CASTLE_BLUE_MED((byte) 8, "Средний синий замок"),
		    CASTLE_BLUE_HIGH((byte) 9, "Большой синий замок"),
		    SPLASH_NEUTRAL((byte) 10, "Нейтральный всплеск"),
		    SPLASH_RED((byte) 11, "Красный всплеск"),
		    SPLASH_BLUE((byte) 12, "Синий всплеск"),
		    MINE_NEUTRAL((byte) 13, "Нейтральная шахта"),
		    MINE_RED((byte) 14, "Красная шахта"),
		    MINE_BLUE((byte) 15, "Синяя шахта"),
		    CASTLE_GOLDEN((byte) 16, "Золотой замок"),
		    CASTLE_ABANDONED((byte) 17, "Заброшенный замок"),

		    // === Оазисы (18–22) ===
		    OASIS_MIXED((byte) 18, "Смешанный оазис"),
		    OASIS_WOOD((byte) 19, "Деревянный оазис"),
		    OASIS_STONE((byte) 20, "Каменный оазис"),
		    OASIS_IRON((byte) 21, "Железный оазис"),
		    OASIS_FOOD((byte) 22, "Пищевой оазис"),

		    // === Карьеры (23–27) ===
		    DIG_MILITARY_CAMP((byte) 23, "Ратный стан"),
		    DIG_FORSAKEN_DALE((byte) 24, "Гиблый дол"),
		    DIG_VASSALS_CRYPT((byte) 25, "Склеп вассала"),
		    DIG_FORTRESS_OF_EXILES((byte) 26, "Крепость изгнанников"),
		    DIG_LOST_TREASURY((byte) 27, "Затерянная сокровищница"),

		    // === Лагеря разбойников и цитадели (28–31) ===
		    CAMP_SMALL_RED((byte) 28, "Лагерь разбойников красная"),
		    CAMP_BIG_RED((byte) 29, "Цитадель красный"),
		    CAMP_SMALL_BLUE((byte) 30, "Лагерь разбойников голубой"),
		    CAMP_BIG_BLUE((byte) 31, "Цитадель голубая"),

		    // === Дополнительные объекты (32–35) ===
		    TOMB((byte) 32, "Гробница"),
		    UNFINISHED_CASTLE_BLUE((byte) 33, "Недострой синий"),
		    UNFINISHED_CASTLE_RED((byte) 34, "Недострой красный"),
		    ORACLE((byte) 35, "Оракул"),

		    // === Добывалки (36–39) ===
		    RESOURCE_FARM((byte) 36, "Добывалка еды"),
		    RESOURCE_STONE((byte) 37, "Добывалка камня"),
		    RESOURCE_WOOD((byte) 38, "Добывалка дерева"),
		    /**
		     * The last code is 39. A new constant keeps codes equal to ordinals only if it is
		     * appended after this one with code 40.
		     */
		    RESOURCE_ORE((byte) 39, "Добывалка руды");



	    /**
	     * Every declared code fits inside a signed byte, whose maximum is 127, so the casts in the
	     * constant list lose nothing.
	     */
	    private byte typeId;
	    private String displayName;

	    /**
	     * Runs once per constant when the enum is first loaded, storing the code and label given
	     * in the list above.
	     */
	    MapObjectType(byte typeId, String displayName) {
	        this.typeId = typeId;
	        this.displayName = displayName;
	    }

	    /**
	     * Returns the code, for example 39 for RESOURCE_ORE. Because codes match ordinals,
	     * values()[39] yields that same constant.
	     */
	    public byte getTypeId() {
	        return typeId;
	    }
	}
