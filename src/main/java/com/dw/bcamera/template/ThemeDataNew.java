/*
 * Describes one local theme resource (a filter, MV, MH, puzzle or other asset), built either empty
 * or from a resource directory on disk, and holds the built-in catalogue of preset resources as
 * static parallel tables. The File constructor takes the directory name as the resource id,
 * collects asset paths from the files inside, then checks the name against each preset table in
 * turn to fill in category, order, title and template id. Lookups that depend on the server
 * environment ask BTEngine's config whether the test server is in use and pick the matching test
 * or non-test id table. The static isXxxPreset(long) helpers answer the reverse question of
 * whether a template id belongs to a built-in preset.
 */
package com.dw.bcamera.template;

import android.text.TextUtils;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcap.videoengine.TTheme;

import java.io.File;

public class ThemeDataNew extends V2ResData {

    /**
     * Display order for each preset filter, aligned by index with presetFilterIds and the other
     * presetFilter arrays; all five must keep the same length and order.
     */
    public static int[] presetFilterOrder = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Directory names that mark a preset filter; index i here selects entry i in
     * presetFilterOrder, presetFilterNames and both template id tables.
     */
    public static String[] presetFilterIds = {
            "0600000000000003",
            "0600000000000005",
            "0600000000000002",
            "0600000000000006",
            "0600000000000004",
            "0600000000000096",
            "0600000000000095",
            "0600000000000093"
    };
    /**
     * Template ids used when the config is not on the test server, index-aligned with
     * presetFilterIds.
     */
    public static long[] presetFilterTemplateIds = {30, 32, 29, 28, 31, 24, 25, 27};
    /**
     * Template ids used when the config is on the test server, index-aligned with presetFilterIds;
     * getPresetFilterTemplateId and isFilterPreset choose between this table and
     * presetFilterTemplateIds.
     */
    public static long[] presetFilterTemplateIdsTest = {138, 140, 137, 136, 139, 132, 133, 135};
    /**
     * Titles given to preset filters, index-aligned with presetFilterIds.
     */
    public static String[] presetFilterNames = {"\u5e2d\u52d2", "\u8fbe\u5229", "\u9ad8\u66f4", "\u8910\u9ed1",
            "\u6696\u65e7", "\u5fb7\u52a0", "\u585e\u5c1a", "\u7f57\u7d20"};

    /**
     * Font template ids paired with presetFontIdsTest, one for each server environment; neither is
     * read by the code in this class.
     */
    public static long[] presetFontIds = {801};
    public static long[] presetFontIdsTest = {1466};

    /**
     * The three MH tables are empty, so isPresetMH returns false for every name, getPresetMhName
     * returns null and isMHPreset returns false until entries are added to all three in the same
     * order.
     */
    public static String[] mhIds = new String[]{};
    public static long[] presetMHTemplateIds = new long[]{};
    public static String[] mhNames = new String[]{};


    /**
     * Directory names of preset MVs; index i also selects entry i in presetMvNames, both MV
     * template id tables and both preset music id tables.
     */
    public static String[] mvIds = {
            "1000000000120000"
    };

    /**
     * MV template ids used on the test server, index-aligned with mvIds.
     */
    public static long[] presetMvTemplateIdsTest = {1426};
    public static long[] presetMvTemplateIds = {41};
    /**
     * Titles for preset MVs, index-aligned with mvIds.
     */
    public static String[] presetMvNames = { "Candy"};


    /**
     * Parent directory ids that the PresetPuzzle constructor assigns from the puzzle style:
     * classic gets 38, pithily 39, poster 40.
     */
    public static final int PUZZLE_CLASSIC_DIR_ID = 38;
    public static final int PUZZLE_PITHILY_DIR_ID = 39;
    public static final int PUZZLE_POSTER_DIR_ID = 40;

    /**
     * Values stored in PresetPuzzle.aspect.
     */
    public static final int PUZZLE_ASPECT_3X4 = 1;
    public static final int PUZZLE_ASPECT_1X1 = 2;

    /**
     * Values stored in PresetPuzzle.type; each one maps to one of the directory ids above.
     */
    public static final int PUZZLE_TYPE_CLASSIC = 1;
    public static final int PUZZLE_TYPE_PITHILY = 2;
    public static final int PUZZLE_TYPE_POSTER = 3;


    /**
     * Every built-in puzzle, matched by directory name in isPresetPuzzle and getPresetPuzzle and
     * by resId in isPuzzlePreset. Arguments are name, style, aspect, window count, order and
     * resource id, so the second column picks the parent directory and the fourth is the window
     * count. The table has no test-server variant, so resId is compared the same way in both
     * environments.
     */
    public static PresetPuzzle presetPuzzles[] = {
            new PresetPuzzle("2000000030002001", 1, 1, 2, 1006, 807), // 经典1x2
            new PresetPuzzle("2000000030002002", 1, 1, 2, 1001, 808), // 经典1x2
            new PresetPuzzle("2000000030002003", 1, 1, 2, 1004, 809), // 经典1x2
            new PresetPuzzle("2000000030002004", 1, 1, 2, 1003, 810), // 经典1x2
            new PresetPuzzle("2000000030002005", 1, 1, 2, 1002, 811), // 经典1x2
            new PresetPuzzle("2000000030002006", 1, 1, 2, 1005, 812), // 经典1x2
            new PresetPuzzle("2000000030003001", 1, 1, 3, 1008, 813), // 经典1x3
            new PresetPuzzle("2000000030003002", 1, 1, 3, 1007, 814), // 经典1x3
            new PresetPuzzle("2000000030003003", 1, 1, 3, 1006, 815), // 经典1x3
            new PresetPuzzle("2000000030003004", 1, 1, 3, 1005, 816), // 经典1x3
            new PresetPuzzle("2000000030003005", 1, 1, 3, 1004, 817), // 经典1x3
            new PresetPuzzle("2000000030003006", 1, 1, 3, 1003, 818), // 经典1x3
            new PresetPuzzle("2000000030003007", 1, 1, 3, 1002, 819), // 经典1x3
            new PresetPuzzle("2000000030003008", 1, 1, 3, 1001, 820), // 经典1x3
            new PresetPuzzle("2000000030003009", 1, 1, 3, 1009, 821), // 经典1x3
            new PresetPuzzle("2000000030004001", 1, 1, 4, 1008, 822), // 经典1x4
            new PresetPuzzle("2000000030004002", 1, 1, 4, 1007, 823), // 经典1x4
            new PresetPuzzle("2000000030004003", 1, 1, 4, 1006, 824), // 经典1x4
            new PresetPuzzle("2000000030004004", 1, 1, 4, 1005, 825), // 经典1x4
            new PresetPuzzle("2000000030004005", 1, 1, 4, 1003, 826), // 经典1x4
            new PresetPuzzle("2000000030004006", 1, 1, 4, 1002, 827), // 经典1x4
            new PresetPuzzle("2000000030004007", 1, 1, 4, 1001, 828), // 经典1x4
            new PresetPuzzle("2000000030004008", 1, 1, 4, 1004, 829), // 经典1x4
            new PresetPuzzle("2000000030004009", 1, 1, 4, 1009, 830), // 经典1x4
            new PresetPuzzle("2000000030005000", 1, 1, 5, 1006, 831), // 经典1x5
            new PresetPuzzle("2000000030005002", 1, 1, 5, 1005, 832), // 经典1x5
            new PresetPuzzle("2000000030005003", 1, 1, 5, 1004, 833), // 经典1x5
            new PresetPuzzle("2000000030005004", 1, 1, 5, 1003, 834), // 经典1x5
            new PresetPuzzle("2000000030005005", 1, 1, 5, 1002, 835), // 经典1x5
            new PresetPuzzle("2000000030005006", 1, 1, 5, 1001, 836), // 经典1x5
            new PresetPuzzle("2000000030006001", 1, 1, 6, 1006, 837), // 经典1x6
            new PresetPuzzle("2000000030006002", 1, 1, 6, 1005, 838), // 经典1x6
            new PresetPuzzle("2000000030006003", 1, 1, 6, 1004, 839), // 经典1x6
            new PresetPuzzle("2000000030006004", 1, 1, 6, 1003, 840), // 经典1x6
            new PresetPuzzle("2000000030006005", 1, 1, 6, 1002, 841), // 经典1x6
            new PresetPuzzle("2000000030006006", 1, 1, 6, 1001, 842), // 经典1x6

            new PresetPuzzle("2000000030007001", 1, 1, 7, 1006, 932), // 经典1x7
            new PresetPuzzle("2000000030007002", 1, 1, 7, 1005, 933), // 经典1x7
            new PresetPuzzle("2000000030007003", 1, 1, 7, 1004, 934), // 经典1x7
            new PresetPuzzle("2000000030007004", 1, 1, 7, 1003, 935), // 经典1x7
            new PresetPuzzle("2000000030007005", 1, 1, 7, 1002, 936), // 经典1x7
            new PresetPuzzle("2000000030007006", 1, 1, 7, 1001, 937), // 经典1x7

            new PresetPuzzle("2000000030008001", 1, 1, 8, 1003, 938), // 经典1x8
            new PresetPuzzle("2000000030008002", 1, 1, 8, 1002, 939), // 经典1x8
            new PresetPuzzle("2000000030008003", 1, 1, 8, 1001, 940), // 经典1x8

            new PresetPuzzle("2000000030009001", 1, 1, 9, 1003, 941), // 经典1x9
            new PresetPuzzle("2000000030009002", 1, 1, 9, 1002, 942), // 经典1x9
            new PresetPuzzle("2000000030009003", 1, 1, 9, 1001, 943), // 经典1x9


            new PresetPuzzle("2000000030012001", 1, 2, 2, 1, 843), // 经典2x2
            new PresetPuzzle("2000000030012002", 1, 2, 2, 2, 844), // 经典2x2
            new PresetPuzzle("2000000030012003", 1, 2, 2, 3, 845), // 经典2x2
            new PresetPuzzle("2000000030012004", 1, 2, 2, 4, 846), // 经典2x2
            new PresetPuzzle("2000000030012005", 1, 2, 2, 5, 847), // 经典2x2
            new PresetPuzzle("2000000030012006", 1, 2, 2, 6, 848), // 经典2x2
            new PresetPuzzle("2000000030013001", 1, 2, 3, 1, 849), // 经典2x3
            new PresetPuzzle("2000000030013002", 1, 2, 3, 2, 850), // 经典2x3
            new PresetPuzzle("2000000030013003", 1, 2, 3, 3, 851), // 经典2x3
            new PresetPuzzle("2000000030013004", 1, 2, 3, 4, 852), // 经典2x3
            new PresetPuzzle("2000000030013005", 1, 2, 3, 5, 853), // 经典2x3
            new PresetPuzzle("2000000030013006", 1, 2, 3, 6, 854), // 经典2x3
            new PresetPuzzle("2000000030014001", 1, 2, 4, 1, 855), // 经典2x4
            new PresetPuzzle("2000000030014002", 1, 2, 4, 2, 856), // 经典2x4
            new PresetPuzzle("2000000030014003", 1, 2, 4, 3, 857), // 经典2x4
            new PresetPuzzle("2000000030014004", 1, 2, 4, 4, 858), // 经典2x4
            new PresetPuzzle("2000000030014005", 1, 2, 4, 5, 859), // 经典2x4
            new PresetPuzzle("2000000030014006", 1, 2, 4, 6, 860), // 经典2x4
            new PresetPuzzle("2000000030015001", 1, 2, 5, 1, 861), // 经典2x5
            new PresetPuzzle("2000000030015002", 1, 2, 5, 2, 862), // 经典2x5
            new PresetPuzzle("2000000030015003", 1, 2, 5, 3, 863), // 经典2x5
            new PresetPuzzle("2000000030015004", 1, 2, 5, 4, 864), // 经典2x5
            new PresetPuzzle("2000000030015005", 1, 2, 5, 5, 865), // 经典2x5
            new PresetPuzzle("2000000030015006", 1, 2, 5, 6, 866), // 经典2x5
            new PresetPuzzle("2000000030016001", 1, 2, 6, 3, 867), // 经典2x6
            new PresetPuzzle("2000000030016002", 1, 2, 6, 4, 868), // 经典2x6
            new PresetPuzzle("2000000030016003", 1, 2, 6, 5, 869), // 经典2x6
            new PresetPuzzle("2000000030016004", 1, 2, 6, 6, 870), // 经典2x6
            new PresetPuzzle("2000000030016005", 1, 2, 6, 1, 871), // 经典2x6
            new PresetPuzzle("2000000030016006", 1, 2, 6, 2, 872), // 经典2x6


            new PresetPuzzle("2000000030017001", 1, 2, 7, 3, 944), // 经典2x7
            new PresetPuzzle("2000000030017002", 1, 2, 7, 2, 945), // 经典2x7
            new PresetPuzzle("2000000030017003", 1, 2, 7, 1, 946), // 经典2x7

            new PresetPuzzle("2000000030018001", 1, 2, 8, 6, 947), // 经典2x8
            new PresetPuzzle("2000000030018002", 1, 2, 8, 5, 948), // 经典2x8
            new PresetPuzzle("2000000030018003", 1, 2, 8, 4, 949), // 经典2x8
            new PresetPuzzle("2000000030018004", 1, 2, 8, 3, 950), // 经典2x8
            new PresetPuzzle("2000000030018005", 1, 2, 8, 2, 951), // 经典2x8
            new PresetPuzzle("2000000030018006", 1, 2, 8, 1, 952), // 经典2x8

            new PresetPuzzle("2000000030019001", 1, 2, 9, 3, 953), // 经典2x9
            new PresetPuzzle("2000000030019002", 1, 2, 9, 2, 954), // 经典2x9
            new PresetPuzzle("2000000030019003", 1, 2, 9, 1, 955), // 经典2x9



            new PresetPuzzle("2000000030102001", 2, 1, 2, 1, 873), // 精致1x2
            new PresetPuzzle("2000000030102002", 2, 1, 2, 2, 874), // 精致1x2
            new PresetPuzzle("2000000030102003", 2, 1, 2, 3, 875), // 精致1x2
            new PresetPuzzle("2000000030102004", 2, 1, 2, 4, 876), // 精致1x2


            new PresetPuzzle("2000000030103001", 2, 1, 3, 2, 882), // 精致1x3
            new PresetPuzzle("2000000030103002", 2, 1, 3, 3, 883), // 精致1x3
            new PresetPuzzle("2000000030103003", 2, 1, 3, 4, 884), // 精致1x3
            new PresetPuzzle("2000000030103007", 2, 1, 3, 1, 888), // 精致1x3


            new PresetPuzzle("2000000030104001", 2, 1, 4, 2, 890), // 精致1x4
            new PresetPuzzle("2000000030104002", 2, 1, 4, 3, 891), // 精致1x4
            new PresetPuzzle("2000000030104003", 2, 1, 4, 1, 892), // 精致1x4
            new PresetPuzzle("2000000030104010", 2, 1, 4, 1, 899), // 精致1x4
            new PresetPuzzle("2000000030105001", 2, 1, 5, 1, 900), // 精致1x5
            new PresetPuzzle("2000000030105002", 2, 1, 5, 2, 901), // 精致1x5
            new PresetPuzzle("2000000030105003", 2, 1, 5, 3, 902), // 精致1x5
            new PresetPuzzle("2000000030105004", 2, 1, 5, 4, 903), // 精致1x5
            new PresetPuzzle("2000000030106001", 2, 1, 6, 1, 910), // 精致1x6
            new PresetPuzzle("2000000030106002", 2, 1, 6, 2, 911), // 精致1x6
            new PresetPuzzle("2000000030106003", 2, 1, 6, 3, 912), // 精致1x6
            new PresetPuzzle("2000000030106004", 2, 1, 6, 4, 913), // 精致1x6

            new PresetPuzzle("2000000030107001", 2, 1, 7, 1, 956), // 精致1x7
            new PresetPuzzle("2000000030107002", 2, 1, 7, 2, 957), // 精致1x7
            new PresetPuzzle("2000000030107003", 2, 1, 7, 2, 1062), // 精致1x7
            new PresetPuzzle("2000000030207009", 2, 1, 7, 2, 1002), // 精致1x7
            new PresetPuzzle("2000000030108001", 2, 1, 8, 1, 958), // 精致1x8
            new PresetPuzzle("2000000030108002", 2, 1, 8, 2, 959), // 精致1x8
            new PresetPuzzle("2000000030108003", 2, 1, 8, 3, 960), // 精致1x8
            new PresetPuzzle("2000000030108004", 2, 1, 8, 4, 961), // 精致1x8
            new PresetPuzzle("2000000030109001", 2, 1, 9, 1, 962), // 精致1x9
            new PresetPuzzle("2000000030109002", 2, 1, 9, 2, 963), // 精致1x9
            new PresetPuzzle("2000000030109003", 2, 1, 9, 2, 1064), // 精致1x9
            new PresetPuzzle("2000000030209009", 2, 1, 9, 2, 1010), // 精致1x9


            new PresetPuzzle("2000000030202001", 3, 1, 2, 1, 914), // 海报1x2
            new PresetPuzzle("2000000030102011", 3, 1, 2, 2, 915), // 海报1x2
            new PresetPuzzle("2000000030202003", 3, 1, 2, 3, 916), // 海报1x2
            new PresetPuzzle("2000000030202004", 3, 1, 2, 3, 979), // 海报1x2
            new PresetPuzzle("2000000030103011", 3, 1, 3, 1, 917), // 海报1x3
            new PresetPuzzle("2000000030203003", 3, 1, 3, 2, 918), // 海报1x3
            new PresetPuzzle("2000000030103010", 3, 1, 3, 3, 919), // 海报1x3
            new PresetPuzzle("2000000030203005", 3, 1, 3, 4, 920), // 海报1x3
            new PresetPuzzle("2000000030204002", 3, 1, 4, 1, 921), // 海报1x4
            new PresetPuzzle("2000000030204003", 3, 1, 4, 2, 922), // 海报1x4
            new PresetPuzzle("2000000030204004", 3, 1, 4, 3, 923), // 海报1x4
            new PresetPuzzle("2000000030204005", 3, 1, 4, 4, 924), // 海报1x4
            new PresetPuzzle("2000000030205001", 3, 1, 5, 1, 925), // 海报1x5
            new PresetPuzzle("2000000030205002", 3, 1, 5, 2, 926), // 海报1x5
            new PresetPuzzle("2000000030205003", 3, 1, 5, 3, 927), // 海报1x5
            new PresetPuzzle("2000000030205004", 3, 1, 5, 4, 928), // 海报1x5
            new PresetPuzzle("2000000030206001", 3, 1, 6, 1, 929), // 海报1x6
            new PresetPuzzle("2000000030206002", 3, 1, 6, 2, 930), // 海报1x6
            new PresetPuzzle("2000000030206003", 3, 1, 6, 3, 931), // 海报1x6
            new PresetPuzzle("2000000030206016", 3, 1, 6, 3, 1043), // 海报1x6
            new PresetPuzzle("2000000030207001", 3, 1, 7, 1, 964), // 海报1x7
            new PresetPuzzle("2000000030207002", 3, 1, 7, 2, 965), // 海报1x7
            new PresetPuzzle("2000000030207003", 3, 1, 7, 3, 966), // 海报1x7
            new PresetPuzzle("2000000030207016", 3, 1, 7, 3, 1049), // 海报1x7
            new PresetPuzzle("2000000030208001", 3, 1, 8, 1, 967), // 海报1x8
            new PresetPuzzle("2000000030208002", 3, 1, 8, 2, 968), // 海报1x8
            new PresetPuzzle("2000000030208003", 3, 1, 8, 3, 969), // 海报1x8
            new PresetPuzzle("2000000030208016", 3, 1, 8, 3, 1055), // 海报1x8
            new PresetPuzzle("2000000030209001", 3, 1, 9, 1, 970), // 海报1x9
            new PresetPuzzle("2000000030209002", 3, 1, 9, 2, 971), // 海报1x9
            new PresetPuzzle("2000000030209010", 3, 1, 9, 2, 1011), // 海报1x9
            new PresetPuzzle("2000000030209015", 3, 1, 9, 2, 1060), // 海报1x9
    };

    /**
     * Music file name for the preset MV; this table is not read in this class.
     */
    public static String[] musicPaths = {
            "spring.mp3"
    };
    /**
     * Music ids looked up by MV index in getLocalMvMusicId, so they must stay aligned with mvIds
     * rather than with musicPaths.
     */
    public static long[] presetMusicIdsTest = {127};
    public static long[] presetMusicIds = {19};
    public static String[] presetMusicNames = {"Spring"};

    /**
     * Written only by generateThumbPath, which sets it to the 16 hex digit form of a theme id.
     */
    public String identification;

    public String ttList;
    public TTheme theme;
    public String svg;

    public int thumbId;
    public boolean needUpdateThumb;

    /**
     * Stored as an int flag; the File constructor sets it to 1 for preset filters and leaves it 0
     * otherwise.
     */
    public int isVideoFilter;
    public int isImageFilter;
    public String filter; // filter文件路径

    public String mvlist;  // mvlist文件路径
    public long fontId;
    public long musicId;

    /**
     * Set to true only when the File constructor gets past its checks on the directory and its
     * name; an instance made with the no-arg constructor or from a rejected directory keeps false.
     */
    public boolean isLocal;
    /**
     * True only when the directory name matched one of the preset tables; isEmpty is never set in
     * this class.
     */
    public boolean isPreset;
    public boolean isEmpty;

    /**
     * These three are copied from the matching PresetPuzzle and stay 0 for every other resource.
     */
    public int puzzleWinCount;
    public int puzzleAspect;
    public int puzzleType;

    /**
     * Percentage default of 100 for a new instance; nothing in this class changes it.
     */
    public int filterIntensity = 100;

    public ThemeDataNew() {

    }


    /**
     * Builds the resource from a directory whose name is its id; a null argument, a plain file or
     * an empty name returns at once, leaving every field at its default and isLocal false.
     */
    public ThemeDataNew(File dir) {

        if (dir == null || !dir.isDirectory()) {
            return;
        }

        String name = dir.getName();
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // First pass records asset paths: any name ending in .png sets thumbPath, so with several
        // images the last one listed wins, and names that merely end in the text filter or mvlist,
        // with or without a dot, set filter or mvlist.
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file != null) {
                if (file.getName().endsWith(".png")) {
                    thumbPath = file.getAbsolutePath();
                } else if (file.getName().endsWith("filter")) {
                    filter = file.getAbsolutePath();
                } else if (file.getName().endsWith("mvlist")) {
                    mvlist = file.getAbsolutePath();
                }
            }
        }

        // Branches are tested in a fixed order, so a name present in more than one table takes the
        // first category that matches; a name in no table keeps isPreset false and only its asset
        // paths.
        if (isPresetFilter(name)) {

            isPreset = true;

            // The category code differs per branch: 5 for filters, 0 for MVs, 1 for MH and 16 for
            // puzzles.
            type = 5;
            // These getters use a prefix test, but since isPresetFilter has just required an exact
            // match and every id has the same length, they land on the same index; for
            // 0600000000000005 that is index 1, giving order 2 and the second template id.
            orderId = getPresetFilterOrder(name);
            title = getPresetFilterName(name);
            resId = getPresetFilterTemplateId(name);

            isImageFilter = 1;
            isVideoFilter = 1;

        } else if (isPresetMv(name)) {

            isPreset = true;

            type = 0;
            title = getPresetMVName(name);
            resId = getLocalMvTemplateId(name);
            // The music id comes from the preset music tables at the MV's index, so MV
            // 1000000000120000 at index 0 gets 19, or 127 on the test server.
            musicId = getLocalMvMusicId(name);

        } else if (isPresetMH(name)) {

            isPreset = true;

            // Never reached while mhIds is empty, since isPresetMH then rejects every name.
            type = 1;
            title = getPresetMhName(name);
            resId = getPresetMHTemplateId(name);
        } else if (isPresetPuzzle(name)) {

            isPreset = true;

            type = 16;
            // Cannot be null here because isPresetPuzzle just found a case-insensitive match with
            // the same loop.
            PresetPuzzle puzzle = getPresetPuzzle(name);

            this.orderId = puzzle.orderId;
            this.resId = puzzle.resId;
            this.title = puzzle.name;
            // The title is the puzzle id string itself, and the parent directory follows from the
            // style, for example style 2 gives 39.
            this.parentDirId = puzzle.dirId;
            puzzleWinCount = puzzle.winCount;
            puzzleAspect = puzzle.aspect;
            puzzleType = puzzle.type;

            // Second pass prefers a .png or .jpg whose name starts with the directory name and
            // overrides the thumbnail chosen in the first pass; if none exists, the first pass
            // result stays.
            for (File file : files) {
                String fileName = file.getName();
                if ((fileName.endsWith(".png") || fileName.endsWith(".jpg")) && fileName.startsWith(name)) {
                    thumbPath = file.getAbsolutePath();
                    break;
                }
            }

        }

        // Reached for every accepted directory, preset or not.
        isLocal = true;
    }

    /**
     * Builds a thumbnail path beside the theme file and records the theme id as a hex string. The
     * 64-bit id is split into its high and low 32-bit halves and each is printed as eight
     * zero-padded hex digits, so id 4294967298 (high 1, low 2) gives 0000000100000002. That string
     * plus .png is placed in the directory part of theme.path, so /a/b/x.tt becomes
     * /a/b/0000000100000002.png.
     */
    private String generateThumbPath(TTheme theme) {
        String dir = theme.path;
        // Keeps everything before the last slash, dropping the file name and the slash itself,
        // which is then added back when the path is joined.
        dir = dir.substring(0, dir.lastIndexOf("/"));

        long id = theme.id;
        int high = (int) (id >> 32);
        int low = (int) (id & 0xFFFFFFFFL);

        identification = String.format("%08x", high) + String.format("%08x", low);

        String fileNmae = identification + ".png";
        String path = dir + "/" + fileNmae;
        return path;
    }

    /**
     * Exact, case-sensitive comparison against presetFilterIds; null and empty names return false.
     */
    public static boolean isPresetFilter(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (String i : presetFilterIds) {
                if (i.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive comparison against mvIds; null and empty names return false.
     */
    public static boolean isPresetMv(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (String i : mvIds) {
                if (i.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean isPresetMH(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (String i : mhIds) {
                if (i.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first preset whose name equals the given name ignoring case, or null when none
     * does.
     */
    private PresetPuzzle getPresetPuzzle(String name) {
        for (PresetPuzzle puzzle : presetPuzzles) {
            if (puzzle.name.equalsIgnoreCase(name)) {
                return puzzle;
            }
        }
        return null;
    }

    /**
     * Same case-insensitive match as getPresetPuzzle but returns only whether one exists; unlike
     * the other isPresetXxx checks, it does not test for an empty name first.
     */
    public static boolean isPresetPuzzle(String name) {
        for (PresetPuzzle puzzle : presetPuzzles) {
            if (puzzle.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }



    /**
     * Returns the order for the first preset filter id that begins with name, or 0 when name is
     * null, empty or matches none.
     */
    private int getPresetFilterOrder(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int index = 0; index < presetFilterIds.length; index++) {
                String i = presetFilterIds[index];
                if (i.startsWith(name)) {
                    return presetFilterOrder[index];
                }
            }
        }
        return 0;
    }

    /**
     * Returns the filter title at the first id that begins with name, or null when nothing
     * matches.
     */
    public static String getPresetFilterName(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int index = 0; index < presetFilterIds.length; index++) {
                String i = presetFilterIds[index];
                if (i.startsWith(name)) {
                    return presetFilterNames[index];
                }
            }
        }
        return null;
    }

    private long getPresetFilterTemplateId(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int index = 0; index < presetFilterIds.length; index++) {
                String i = presetFilterIds[index];
                if (i.startsWith(name)) {
                    // Picks the test or non-test table at the same index, so 0600000000000003 at
                    // index 0 gives 138 on the test server and 30 otherwise; 0 means no match.
                    return BTEngine.singleton().getConfig().isTestServer() ? presetFilterTemplateIdsTest[index] : presetFilterTemplateIds[index];
                }
            }
        }
        return 0;
    }

    /**
     * Prefix lookup in mhIds returning the MH template id at that index, or 0; with mhIds empty
     * the loop never runs.
     */
    private long getPresetMHTemplateId(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int index = 0; index < mhIds.length; index++) {
                String i = mhIds[index];
                if (i.startsWith(name)) {
                    return presetMHTemplateIds[index];
                }
            }
        }
        return 0;
    }



    /**
     * Prefix lookup in mvIds returning the MV template id for the current server environment, or 0
     * when nothing matches.
     */
    private long getLocalMvTemplateId(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int index = 0; index < mvIds.length; index++) {
                String i = mvIds[index];
                if (i.startsWith(name)) {
                    return BTEngine.singleton().getConfig().isTestServer() ? presetMvTemplateIdsTest[index] : presetMvTemplateIds[index];
                }
            }
        }

        return 0;
    }

    /**
     * Although the parameter is called path, it is compared as a prefix of the MV ids exactly like
     * the name in the lookups above, and the result is the preset music id at that MV index for
     * the current server environment.
     */
    private long getLocalMvMusicId(String path) {
        if (!TextUtils.isEmpty(path)) {
            for (int index = 0; index < mvIds.length; index++) {
                String i = mvIds[index];
                if (i.startsWith(path)) {
                    return BTEngine.singleton().getConfig().isTestServer() ? presetMusicIdsTest[index] : presetMusicIds[index];
                }
            }
        }

        return 0;
    }

    /**
     * Returns the MV title at the first MV id that begins with name, or null when nothing matches.
     */
    public static String getPresetMVName(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int index = 0; index < mvIds.length; index++) {
                String i = mvIds[index];
                if (i.startsWith(name)) {
                    return presetMvNames[index];
                }
            }
        }
        return null;
    }


    /**
     * Returns the MH title at the matching index, or null; with mhIds empty this is always null.
     */
    public static String getPresetMhName(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int index = 0; index < mhIds.length; index++) {
                String i = mhIds[index];
                if (i.startsWith(name)) {
                    return mhNames[index];
                }
            }
        }
        return null;
    }


    /**
     * Compares against the single MH template id table without consulting the server environment;
     * returns false while that table is empty.
     */
    public static boolean isMHPreset(long tid) {
        for (int i = 0; i < presetMHTemplateIds.length; i++) {
            if (tid == presetMHTemplateIds[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only the MV template id table for the current server environment, so 41 is a preset
     * on the non-test server but not on the test server, where 1426 is.
     */
    public static boolean isMvPreset(long tid) {
        if (BTEngine.singleton().getConfig().isTestServer()) {
            for (int i = 0; i < presetMvTemplateIdsTest.length; i++) {
                if (tid == presetMvTemplateIdsTest[i]) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < presetMvTemplateIds.length; i++) {
                if (tid == presetMvTemplateIds[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the preset music id table for the current server environment: 19 counts off the test
     * server, 127 on it.
     */
    public static boolean isMusicPreset(long tid) {
        if (BTEngine.singleton().getConfig().isTestServer()) {
            for (int i = 0; i < presetMusicIdsTest.length; i++) {
                if (tid == presetMusicIdsTest[i]) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < presetMusicIds.length; i++) {
                if (tid == presetMusicIds[i]) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Checks the filter template ids for the current server environment only; for example 30
     * counts on the non-test server and 138 on the test server.
     */
    public static boolean isFilterPreset(long tid) {
        if (BTEngine.singleton().getConfig().isTestServer()) {
            for (int i = 0; i < presetFilterTemplateIdsTest.length; i++) {
                if (tid == presetFilterTemplateIdsTest[i]) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < presetFilterTemplateIds.length; i++) {
                if (tid == presetFilterTemplateIds[i]) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Scans every puzzle preset for a matching resId; there is one puzzle table, so the result
     * does not depend on the server environment.
     */
    public static boolean isPuzzlePreset(long tid) {
        for (PresetPuzzle puzzle : presetPuzzles) {
            if (puzzle.resId == tid) {
                return true;
            }
        }
        return false;
    }


    /**
     * One row of the puzzle preset table; the constructor derives dirId from the style so callers
     * supply only the six listed values.
     */
    public static class PresetPuzzle {
        String name;
        int orderId;
        int type; // 样式： 1经典，2精致，3海报
        int aspect; // 长宽比： 1为3x4,2为1x1
        int winCount;
        long resId;
        /**
         * Stays 0 when the style is not one of the three known values, because no branch in the
         * constructor assigns it.
         */
        long dirId;

        /**
         * Parameters come in a different order from the fields, with orderId fifth; for the first
         * table row that means style 1, aspect 1, two windows, order 1006, resource 807 and parent
         * directory 38.
         */
        public PresetPuzzle(String name, int type, int aspect, int winCount, int orderId, long resId) {
            this.name = name;
            this.orderId = orderId;
            this.type = type;
            this.aspect = aspect;
            this.winCount = winCount;
            this.resId = resId;

            if (this.type == PUZZLE_TYPE_CLASSIC) {
                this.dirId = PUZZLE_CLASSIC_DIR_ID;
            } else if (this.type == PUZZLE_TYPE_PITHILY) {
                this.dirId = PUZZLE_PITHILY_DIR_ID;
            } else if (this.type == PUZZLE_TYPE_POSTER) {
                this.dirId = PUZZLE_POSTER_DIR_ID;
            }
        }
    }
}
