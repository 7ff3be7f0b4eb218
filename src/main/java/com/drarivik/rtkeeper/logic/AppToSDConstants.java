package com.drarivik.rtkeeper.logic;

/**
 * 应用迁移使用到的常量
 */
public class AppToSDConstants {
    
    /**
     * 数据目录
     */
    public static final String DATA_APP = "/data/app/";
    
    /**
     * 中划线
     */
    public static final String MIDDLE_LINE = "-";
    
    /**
     * ls -l命令
     */
    public static final String LS = "ls -l %s";
    
    /**
     * chmod命令
     */
    public static final String CHMOD = "chmod %s %s";
    
    /**
     * ln命令
     */
    public static final String LN = "ln -s %s %s";
    
    /**
     *  读写执行权限的字符串
     */
    public static final String R_X_PERMISSIONS = "755";
    
    /**
     * 空字符串
     */
    public static final String EMPTY = "";
}
