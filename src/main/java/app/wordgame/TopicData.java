/*
 * Holds only static tables, with no methods, for the topic hub and the trophy exams. Each hub
 * layout is a pair of grids, a names grid and a Numbers grid, read by the same [row][column], so a
 * cell's key and its word count sit at the same position. There is a default pair and one pair
 * each for designs 11 to 14. The level and locked lists name the topics of each tier, and the word
 * and count lists pair each trophy's topics with their word counts by index. Every count is a
 * decimal string, as in the grids.
 */
package app.wordgame;

/**
 * The topic hub grids and the topic lists of each level and trophy.
 *
 * A grid row holds exactly 3 cell keys. A cell is a topic key (a row of the Statistics table) or one
 * of the cells Topics_new draws itself: vacio1/2/3 (spacers), level1/2/3 (level banners), bronze,
 * silver and gold with their _diamond cells (trophy exams), newapplink and verbtenses. The parallel
 * Numbers grid gives each topic its word count as a string and "0" for every other cell.
 * Each level is a tier: level 1 is free and asked by the bronze trophy, level 2 is locked until silver
 * and asked by the silver trophy, level 3 is locked until gold and asked by the gold trophy.
 */
public class TopicData {

    /**
     * Default hub: 24 rows. Each level has its banner row, then its topic rows, then its trophy
     * row between two spacer rows. Level 1 has 11 topics plus verbtenses in the last cell of its
     * fourth topic row. Level 2 has 12 topics in four full rows. Level 3 has 13, and the last of
     * them, halloween, shares its row with newapplink. Each of the 36 topic keys appears exactly
     * once.
     */
    public static String[][] defaultTopicNames = {
            {"vacio1", "level1", "vacio1"},
            {"letter_", "numero", "color"},
            {"shape", "daysweek", "month"},
            {"fruit", "vegetable", "food"},
            {"drink", "pet", "verbtenses"},
            {"vacio3", "vacio1", "vacio1"},
            {"bronze", "vacio2", "bronze_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level2", "vacio1"},
            {"body", "clothes", "farmanimal"},
            {"wildanimal", "seanimals", "insect"},
            {"bedroom", "kitchen", "livingroom"},
            {"bathroom", "school", "sport"},
            {"vacio3", "vacio1", "vacio1"},
            {"silver", "vacio2", "silver_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level3", "vacio1"},
            {"city", "tran", "tech"},
            {"appliance", "holidays", "nature"},
            {"weather", "space", "opposite"},
            {"actionverb", "musical_instrument", "navidad"},
            {"halloween", "newapplink", "vacio1"},
            {"vacio3", "vacio1", "vacio1"},
            {"gold", "vacio2", "gold_diamond"}
    };

    /**
     * Counts for defaultTopicNames, cell by cell: 24 rows of 3, so moving a topic means moving its
     * count to the same position. For example [1][0] is letter_ with 26 and [2][1] is daysweek
     * with 7. [4][2], the verbtenses cell, is 0 like the banners, spacers and trophy cells.
     */
    public static String[][] defaultTopicNumbers = {
            {"0", "0", "0"},
            {"26", "10", "8"},
            {"8", "7", "12"},
            {"8", "8", "8"},
            {"8", "8", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"}
    };

    /**
     * Design 11 puts each trophy row straight under its level banner, before that level's topics.
     * Level 1's 11 topics fill four rows, with a vacio2 gap between drink and pet. Halloween sits
     * alone in the middle of the last row, and the grid has no verbtenses or newapplink cell.
     */
    public static String[][] design11TopicNames = {
            {"vacio1", "level1", "vacio1"},
            {"bronze", "vacio2", "bronze_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"letter_", "numero", "color"},
            {"shape", "daysweek", "month"},
            {"fruit", "vegetable", "food"},
            {"drink", "vacio2", "pet"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level2", "vacio1"},
            {"silver", "vacio2", "silver_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"body", "clothes", "farmanimal"},
            {"wildanimal", "seanimals", "insect"},
            {"bedroom", "kitchen", "livingroom"},
            {"bathroom", "school", "sport"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level3", "vacio1"},
            {"gold", "vacio2", "gold_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"city", "tran", "tech"},
            {"appliance", "holidays", "nature"},
            {"weather", "space", "opposite"},
            {"actionverb", "musical_instrument", "navidad"},
            {"vacio1", "halloween", "vacio1"}
    };

    /**
     * Follows the vacio2 gap of design 11: [6][1] is 0 between drink (8) and pet (8), and the last
     * row is 0, 8, 0 for the centred halloween.
     */
    public static String[][] design11TopicNumbers = {
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"26", "10", "8"},
            {"8", "7", "12"},
            {"8", "8", "8"},
            {"8", "0", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"0", "8", "0"}
    };

    /**
     * Design 12 keeps the default section order, with trophy rows after the topics, but reorders
     * the topics inside each level. For example, daysweek moves up beside letter_ and numero, and
     * month starts the next row. It keeps verbtenses after pet and centres halloween alone, with
     * no newapplink cell.
     */
    public static String[][] design12TopicNames = {
            {"vacio1", "level1", "vacio1"},
            {"letter_", "numero", "daysweek"},
            {"month", "color", "shape"},
            {"food", "fruit", "vegetable"},
            {"drink", "pet", "verbtenses"},
            {"vacio3", "vacio1", "vacio1"},
            {"bronze", "vacio2", "bronze_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level2", "vacio1"},
            {"farmanimal", "wildanimal", "seanimals"},
            {"insect", "body", "clothes"},
            {"bedroom", "livingroom", "kitchen"},
            {"bathroom", "school", "sport"},
            {"vacio3", "vacio1", "vacio1"},
            {"silver", "vacio2", "silver_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level3", "vacio1"},
            {"city", "tran", "holidays"},
            {"tech", "appliance", "musical_instrument"},
            {"nature", "weather", "space"},
            {"opposite", "actionverb", "navidad"},
            {"vacio1", "halloween", "vacio1"},
            {"vacio3", "vacio1", "vacio1"},
            {"gold", "vacio2", "gold_diamond"}
    };

    /**
     * Because daysweek and month moved, the 7 sits at [1][2] and the 12 at [2][0]. Besides letter_
     * (26) and numero (10), every other topic cell holds 8, and verbtenses at [4][2] holds 0.
     */
    public static String[][] design12TopicNumbers = {
            {"0", "0", "0"},
            {"26", "10", "7"},
            {"12", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"8", "8", "8"},
            {"0", "8", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"}
    };

    // Designs 13 and 14 show two wide topic cells a row. Topics_new counts body in level 1 and
    // city in level 2 there, so those two sit in the level 1 and level 2 sections.
    public static String[][] design13TopicNames = {
            {"vacio1", "level1", "vacio1"},
            {"letter_", "vacio2", "numero"},
            {"color", "vacio2", "shape"},
            {"daysweek", "vacio2", "month"},
            {"fruit", "vacio2", "vegetable"},
            {"food", "vacio2", "drink"},
            {"pet", "vacio2", "body"},
            {"vacio3", "vacio1", "vacio1"},
            {"bronze", "vacio2", "bronze_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level2", "vacio1"},
            {"clothes", "vacio2", "farmanimal"},
            {"wildanimal", "vacio2", "seanimals"},
            {"insect", "vacio2", "bedroom"},
            {"kitchen", "vacio2", "livingroom"},
            {"bathroom", "vacio2", "school"},
            {"sport", "vacio2", "city"},
            {"vacio3", "vacio1", "vacio1"},
            {"silver", "vacio2", "silver_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level3", "vacio1"},
            {"tran", "vacio2", "tech"},
            {"appliance", "vacio2", "holidays"},
            {"nature", "vacio2", "weather"},
            {"space", "vacio2", "opposite"},
            {"actionverb", "vacio2", "musical_instrument"},
            {"navidad", "vacio2", "halloween"},
            {"vacio3", "vacio1", "vacio1"},
            {"gold", "vacio2", "gold_diamond"}
    };

    /**
     * Every row here has 0 in its middle column, since that column is the vacio2 gap between the
     * two wide cells, a banner, or a spacer. Each level section holds 12 topics in 6 rows of two,
     * 29 rows in all, and this grid must stay the same size as design13TopicNames.
     */
    public static String[][] design13TopicNumbers = {
            {"0", "0", "0"},
            {"26", "0", "10"},
            {"8", "0", "8"},
            {"7", "0", "12"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"}
    };

    /**
     * Design 14 combines the two-cell rows of design 13 with design 11's order, each trophy row
     * right under its level banner. It ends with a row holding only newapplink, giving 31 rows and
     * no verbtenses cell. The topics are also reordered within sections, for example clothes next
     * to school in level 2.
     */
    public static String[][] design14TopicNames = {
            {"vacio1", "level1", "vacio1"},
            {"bronze", "vacio2", "bronze_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"letter_", "vacio2", "numero"},
            {"daysweek", "vacio2", "month"},
            {"color", "vacio2", "shape"},
            {"food", "vacio2", "fruit"},
            {"vegetable", "vacio2", "drink"},
            {"pet", "vacio2", "body"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level2", "vacio1"},
            {"silver", "vacio2", "silver_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"farmanimal", "vacio2", "wildanimal"},
            {"seanimals", "vacio2", "insect"},
            {"clothes", "vacio2", "school"},
            {"sport", "vacio2", "city"},
            {"bedroom", "vacio2", "livingroom"},
            {"kitchen", "vacio2", "bathroom"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "level3", "vacio1"},
            {"gold", "vacio2", "gold_diamond"},
            {"vacio3", "vacio1", "vacio1"},
            {"tran", "vacio2", "holidays"},
            {"tech", "vacio2", "appliance"},
            {"musical_instrument", "vacio2", "nature"},
            {"weather", "vacio2", "space"},
            {"opposite", "vacio2", "actionverb"},
            {"navidad", "vacio2", "halloween"},
            {"vacio3", "vacio1", "vacio1"},
            {"vacio1", "newapplink", "vacio1"}
    };

    /**
     * Counts for design 14 by the same positions: letter_ (26) and numero (10) share row [3],
     * daysweek (7) and month (12) row [4], and the final newapplink row is all zeros.
     */
    public static String[][] design14TopicNumbers = {
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"26", "0", "10"},
            {"7", "0", "12"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"0", "0", "0"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"8", "0", "8"},
            {"0", "0", "0"},
            {"0", "0", "0"}
    };

    // Topics of each level, without the topics of the lower levels.
    public static String[] levelOneTopics = {
            "letter_", "numero", "color", "shape", "daysweek", "month", "fruit", "vegetable", "food", "drink",
            "pet"
    };

    /**
     * Level 2 list. It matches silverLockedTopics and secondWords key for key and in order.
     */
    public static String[] levelTwoTopics = {
            "body", "clothes", "farmanimal", "wildanimal", "seanimals", "insect", "bedroom", "kitchen",
            "livingroom", "bathroom", "school", "sport"
    };

    /**
     * Level 3 list, matching goldLockedTopics and thirdWords key for key. These 13 keys are the
     * ones the default, 11 and 12 grids place after the level3 banner; designs 13 and 14 put city
     * before that banner.
     */
    public static String[] levelThreeTopics = {
            "city", "tran", "tech", "appliance", "holidays", "nature", "weather", "space", "opposite",
            "actionverb", "musical_instrument", "navidad", "halloween"
    };

    /**
     * Same 12 keys as levelTwoTopics, kept as a separate list for the silver lock.
     */
    public static String[] silverLockedTopics = {
            "body", "clothes", "farmanimal", "wildanimal", "seanimals", "insect", "bedroom", "kitchen",
            "livingroom", "bathroom", "school", "sport"
    };

    /**
     * Same 13 keys as levelThreeTopics, kept as a separate list for the gold lock. Halloween, the
     * last of them, is also the last topic cell of every grid.
     */
    public static String[] goldLockedTopics = {
            "city", "tran", "tech", "appliance", "holidays", "nature", "weather", "space", "opposite",
            "actionverb", "musical_instrument", "navidad", "halloween"
    };

    // Topics asked in the bronze, silver and gold trophy exams, with their word counts. Each topic
    // gives 4 question sets, so the pools give 44, 48 and 52 sets for 15, 25 and 50 questions.
    public static String[] firstWords = {
            "letter_", "numero", "color", "shape", "daysweek", "month", "fruit", "vegetable", "food", "drink",
            "pet"
    };

    /**
     * Word counts for firstWords by index, e.g. index 4 is daysweek with 7 and index 5 is month
     * with 12. They agree with the grids' counts for the same topics and add up to 111 words in
     * the bronze pool.
     */
    public static String[] firstCounts = {
            "26", "10", "8", "8", "7", "12", "8", "8", "8", "8", "8"
    };

    /**
     * Silver pool, with the same keys and order as levelTwoTopics.
     */
    public static String[] secondWords = {
            "body", "clothes", "farmanimal", "wildanimal", "seanimals", "insect", "bedroom", "kitchen",
            "livingroom", "bathroom", "school", "sport"
    };

    /**
     * Twelve 8s, one per secondWords entry, for 96 words in the silver pool.
     */
    public static String[] secondCounts = {
            "8", "8", "8", "8", "8", "8", "8", "8", "8", "8", "8", "8"
    };

    /**
     * Gold pool, with the same keys and order as levelThreeTopics.
     */
    public static String[] thirdWords = {
            "city", "tran", "tech", "appliance", "holidays", "nature", "weather", "space", "opposite",
            "actionverb", "musical_instrument", "navidad", "halloween"
    };

    /**
     * Thirteen 8s, one per thirdWords entry, for 104 words in the gold pool. Its length must equal
     * that of thirdWords, since the entries pair by index.
     */
    public static String[] thirdCounts = {
            "8", "8", "8", "8", "8", "8", "8", "8", "8", "8", "8", "8", "8"
    };

}
