/*
 * Shared constants: the version and credit printed at startup and in page footers, the
 * init-parameter names "config" and "default", the "none" pass-through value, and the context
 * attribute key under which the filter and servlet share one Route.
 */
package com.cj.ip;

public interface IP_Const {
    public static final String VERSION = "ver. 1.9";
    public static final String CPR = "&copy; <a href=\"mailto:info@ipfilter.example\">Example Software</a>&nbsp;&nbsp;";

    public static final String CONFIG = "config";
    public static final String NONE = "none";
    public static final String DEFAULT = "default";
    public static final String IPFILTER = "cjipfltr2005";
}
