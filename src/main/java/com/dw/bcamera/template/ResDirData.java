/*
 * Describes a resource directory node: its identity and ordering, a parent ID, nested
 * subdirectories and the sticker theme entries it holds, plus timestamps and status flags.
 */
package com.dw.bcamera.template;

import java.util.List;

public class ResDirData {
    public long dirId;
    public String name;
    public int status;
    public int orderId;
    public long parentDirId;
    public List<ResDirData> subDirectoryList;
    public List<ThemeDataNew> stickerDataList;
    public long createTime;
    public long updateTime;
    public boolean needUpdate;
    public int focused;
    public int type;
    public boolean hasSubDir;
    public String avatar;
    public String desc;
}
