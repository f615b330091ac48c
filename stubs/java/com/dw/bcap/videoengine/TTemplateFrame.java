package com.dw.bcap.videoengine;

import java.util.List;

/**
 * Stand-in for the native engine's template frame (libbcap): one frame of a TTheme, read from the
 * mvlist (see TTheme). type 3 = text, 5 = decoration, 6 = border/window frame.
 */
public class TTemplateFrame {
    public int type;
    public List<TAspectInfo> aspectList;

    /** The aspect closest to width:height, or null. */
    public TAspectInfo aspectFor(int width, int height) {
        TAspectInfo best = null;
        float want = height > 0 ? (float) width / height : 1f;
        float bestDiff = Float.MAX_VALUE;
        if (aspectList != null) {
            for (TAspectInfo a : aspectList) {
                if (a == null) {
                    continue;
                }
                float ratio = a.aspectHeight > 0 ? (float) a.aspectWidth / a.aspectHeight : want;
                float diff = Math.abs(ratio - want);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = a;
                }
            }
        }
        return best;
    }
}
