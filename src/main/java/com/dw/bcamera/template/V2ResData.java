/*
 * Plain data holder whose public fields are read and written directly, with no checks. Its four
 * inner classes each keep one or two private values behind getters and setters.
 */
package com.dw.bcamera.template;

public class V2ResData {
    public long resId;
    public String name;
    public String title;
    public String avatar;
    public String desc;
    public long createTime;
    public long updateTime;
    public String secret;
    public String url;
    public int orderId;
    public int type;
    public long parentDirId;
    public String thumbPath;
    public String userDataText;
    public int userDataAlign;

    /**
     * Inner classes are non-static, so each instance needs an enclosing V2ResData, as in outer.new
     * MusicInfo().
     */
    public class MusicInfo {
        private long musicId;

        public long getMusicId() {
            return musicId;
        }

        public void setMusicId(long musicId) {
            this.musicId = musicId;
        }
    }

    /**
     * Both setters are named setText; which one runs depends on the argument type, and the int
     * version stores the alignment.
     */
    public class UserData {
        private String text;
        private int alignment;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getAlignment() {
            return alignment;
        }

        public void setText(int alignment) {
            this.alignment = alignment;
        }
    }

    public class PuzzleInfo {
        private int windowCount; // 可编辑窗口数量
        private int aspect;

        public int getWindowCount() {
            return windowCount;
        }

        public int getAspect() {
            return aspect;
        }

        public void setWindowCount(int windowCount) {
            this.windowCount = windowCount;
        }

        public void setAspect(int aspect) {
            this.aspect = aspect;
        }
    }

    public class FontInfo {

        private long fontId;

        public long getFontId() {
            return fontId;
        }

        public void setFontId(long fontId) {
            this.fontId = fontId;
        }
    }
}
