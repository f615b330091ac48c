package com.dw.bcap.videoengine;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * Stand-in for the native engine's theme (libbcap TTheme): a template read from its folder.
 *
 * <p>Descriptor format (defined by this stand-in; the preset and served templates use it; full text in
 * the project notes, TEMPLATE_FORMAT.md). All descriptors are plain JSON read with Gson; file names in them
 * are bare names in the descriptor's folder (absolute paths are kept); rects are relative (0..1)
 * {"left","top","right","bottom"}; colours are ARGB ints.
 * <pre>
 * mvlist (this class):
 *   { "id": long, "music": "x.mp3", "filter": "filter",
 *     "frameList": [ { "type": 6|5|3,                     // 6 photo windows + cover, 5 decoration, 3 text
 *        "aspectList": [ { "aspectWidth": 3, "aspectHeight": 4, "frame": "cover.png",
 *           "windowList": [ { "index": 0, "rect": {..}, "mask": "mask.png",
 *              "imageList": [ { "filePath": "deco.png", "rtLocation": {..} } ],
 *              "textList": [ { "text", "type" 0 text|1 date|2 age, "direction" 0|1, "lineCount", "align",
 *                              "rtLocation": {..}, "font": { "color", "bold", "strokeWidth", "strokeColor",
 *                              "shadowDx", "shadowDy", "shadowColor", "shadowRadius" } } ] } ] } ] } ] }
 * filter (TFilter):
 *   { "colorMatrix": [20 floats], "saturation": -100..100, "brightness": -100..100, "contrast": -100..100,
 *     "tint": "#AARRGGBB", "vignette": 0..100 }
 * ttList (TSticker):
 *   { "id": long, "type": 5 picture | 3 text, "image": "s.png", "fillMode": 0 stretch | 1 largest square,
 *     "alignment": 0 centre | 1 left/top | 2 right/bottom, "locationRect": {..}, "mediaText": { a textList entry } }
 * </pre>
 * createTheme accepts the mvlist path or its folder (then reads folder/mvlist); the file names it reads
 * (music, filter, frame, mask, image filePath) come out as absolute paths.
 */
public class TTheme {
    public static final String MVLIST = "mvlist";

    public long id;
    /** the mvlist file; its folder is the theme folder */
    public String path;
    /** theme music (MV), resolved to an absolute path */
    public String music;
    /** filter descriptor applied to the whole picture, resolved to an absolute path */
    public String filter;
    public List<TTemplateFrame> frameList;

    /** Reads a theme; null when the file is missing or not a theme descriptor. */
    public static TTheme createTheme(String mvlistPath) {
        if (mvlistPath == null) {
            return null;
        }
        File file = new File(mvlistPath);
        if (file.isDirectory()) {
            file = new File(file, MVLIST);
        }
        TTheme theme = readJson(file, TTheme.class);
        if (theme == null) {
            return null;
        }
        String dir = file.getParent();
        theme.path = file.getAbsolutePath();
        theme.music = resolve(dir, theme.music);
        theme.filter = resolve(dir, theme.filter);
        if (theme.frameList != null) {
            for (TTemplateFrame f : theme.frameList) {
                if (f == null || f.aspectList == null) {
                    continue;
                }
                for (TAspectInfo a : f.aspectList) {
                    a.frame = resolve(dir, a.frame);
                    if (a.windowList != null) {
                        for (TMediaWindow w : a.windowList) {
                            w.mask = resolve(dir, w.mask);
                            if (w.imageList != null) {
                                for (TMediaImage image : w.imageList) {
                                    image.filePath = resolve(dir, image.filePath);
                                }
                            }
                        }
                    }
                }
            }
        }
        return theme;
    }

    /** The theme folder. */
    String dir() {
        return path == null ? null : new File(path).getParent();
    }

    static String resolve(String dir, String name) {
        if (name == null || name.length() == 0 || name.startsWith("/") || dir == null) {
            return name;
        }
        return new File(dir, name).getAbsolutePath();
    }

    static <T> T readJson(File file, Class<T> cls) {
        if (file == null || !file.isFile()) {
            return null;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            return new Gson().fromJson(reader, cls);
        } catch (IOException e) {
            return null;
        } catch (JsonParseException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }
}
