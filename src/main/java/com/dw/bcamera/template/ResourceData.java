package com.dw.bcamera.template;

/**
 * Subclasses inherit both thumbnail locations; neither is set or checked here.
 */
public abstract class ResourceData {
    public String thumbUrl; //Http url
    public String thumbPath; //磁盘路径
}
