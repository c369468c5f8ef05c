/*
 * Holds the database file name, the schema version and every table and column name as constants.
 * CloudWindowDbHelper implements this interface and so uses the names unqualified in the SQL it
 * builds. The names go into that SQL without quoting, so each must be a valid bare identifier.
 * Several column names repeat across tables, so a raw query that joins those tables has to qualify
 * them by table name.
 */
package com.garrevan.base.data;

/**
 * 数据库的Schema约束
 */
public interface DatabaseSchema {
    /* 数据库名称和版本号 */
    public static final String DB_NAME = "cloudwindow.db";
    /**
     * Must equal the version the last onUpgrade step reaches, 11 here; raising it without adding a
     * step sends every upgrade to the drop-and-recreate branch, which erases all stored rows.
     */
    public static final int DB_VERSION = 11;
    
    /* 用户表 */
    public static final String USER_TABLE = "USER";
    /**
     * UID is the one USER column that an onUpgrade step also adds, for tables starting at versions
     * 4 to 6.
     */
    public static final String USERNAME_COLUMN = "USERNAME";
    public static final String NICKNAME_COLUMN = "NICKNAME";
    public static final String TELEPHONE_COLUMN = "TELEPHONE";
    public static final String PASSWORD_COLUMN = "PASSWORD";
    public static final String USER_TYPE_COLUMN = "USERTYPE";
    public static final String AVATAR_COLUMN = "AVATAR";
    public static final String SUBSCRIBE_COLUMN = "SUBSCRIBE";
    public static final String EMAIL_COLUMN = "EMAIL";
    public static final String EXT_PROP_COLUMN = "EXTPROP";
    public static final String UID_COLUMN = "UID";
    /* 预留字段 */
    public static final String DATA1_COLUMN = "DATA1";
    /**
     * Together with DATA1 above, these fifteen names are columns of COMMON_DATA, not USER;
     * createCommonDataTable types them all as text.
     */
    public static final String DATA2_COLUMN = "DATA2";
    public static final String DATA3_COLUMN = "DATA3";
    public static final String DATA4_COLUMN = "DATA4";
    public static final String DATA5_COLUMN = "DATA5";
    public static final String DATA6_COLUMN = "DATA6";
    public static final String DATA7_COLUMN = "DATA7";
    public static final String DATA8_COLUMN = "DATA8";
    public static final String DATA9_COLUMN = "DATA9";
    public static final String DATA10_COLUMN = "DATA10";
    public static final String DATA11_COLUMN = "DATA11";
    public static final String DATA12_COLUMN = "DATA12";
    public static final String DATA13_COLUMN = "DATA13";
    public static final String DATA14_COLUMN = "DATA14";
    public static final String DATA15_COLUMN = "DATA15";

    /* 信息表 */
    public static final String MSG_TABLE = "MSG";
    /**
     * ID is also the key name in DEVICE and COMMON_DATA, and DEVICE reuses DUSER, so joins must
     * qualify these by table.
     */
    public static final String MSG_ID_COLUMN = "ID";
    public static final String TITLE_COLUMN = "TITLE";
    public static final String DESCRIPTION_COLUMN = "DESCRIPTION";
    public static final String CONTENT_COLUMN = "CONTENT";
    public static final String RECV_TIME_COLUMN = "RECV_TIME";
    public static final String TYPE_COLUMN = "TYPE";
    public static final String LEVEL_COLUMN = "LEVEL";
    public static final String IS_READ_COLUMN = "ISREAD";
    public static final String OFFICIAL_ID_COLUMN = "OFFICIALID";
    public static final String MSG_DEVICE_COLUMN = "DEVICE";
    public static final String MSG_DUSER_COLUMN = "DUSER";
    public static final String IMAGE_COLUMN = "IMAGE";

    /* 设备表 */
    public static final String DEVICE_TABLE = "DEVICE";
    /**
     * NAME is also GROUP_TABLE's name column.
     */
    public static final String DEVICE_ROW_ID_COLUMN = "ID";
    public static final String MODEL_COLUMN = "MODEL";
    public static final String DEVICE_USER_COLUMN = "DUSER";
    public static final String DEVICE_NAME_COLUMN = "NAME";
    public static final String VERSION_COLUMN = "VERSION";
    public static final String PID_COLUMN = "PID";
    public static final String DID_COLUMN = "DID";
    public static final String IS_DEFAULT_COLUMN = "ISDEFAULT";
    public static final String IS_SHOW_COLUMN = "ISSHOW";
    public static final String NEW_COLUMN = "NEW";
    public static final String ORDER_NO_COLUMN = "ORDERNO";
    public static final String LANPIN_COLUMN = "LANPIN";

    /* common数据表 */
    public static final String COMMON_DATA_TABLE = "COMMON_DATA";
    /**
     * createCommonDataTable makes this an autoincrement key.
     */
    public static final String COMMON_DATA_ROW_ID_COLUMN = "ID";
    public static final String DATA_TYPE_COLUMN = "DATA_TYPE";

    /* 群组的设备ID映射表 */
    public static final String MAP_TABLE = "MAP";
    /**
     * DEVICETID is MAP's autoincrement key; DEVICEID and GROUPID are plain varchar(100) text, not
     * references the database checks.
     */
    public static final String MAP_TID_COLUMN = "DEVICETID";
    public static final String MAP_DEVICE_ID_COLUMN = "DEVICEID";
    public static final String MAP_GROUP_ID_COLUMN = "GROUPID";
    public static final String MAP_USER_COLUMN = "MUSER";

    /* 群组表 **/
    public static final String GROUP_TABLE = "GROUP_TABLE";
    /**
     * GROUP alone is an SQLite keyword, so it could not name this table in the unquoted statements
     * the helper builds.
     */
    public static final String TGID_COLUMN = "TGID";
    public static final String GID_COLUMN = "GID";
    public static final String GROUP_NAME_COLUMN = "NAME";
    public static final String GUSER_COLUMN = "GUSER";

    /* 服务器表 **/
    public static final String SERVER_TABLE = "SERVER";
    /**
     * The SERVER table stores the port as varchar(20) text, not as a number.
     */
    public static final String API_ADDR_COLUMN = "API_ADDR";
    public static final String LOGIN_ADDR_COLUMN = "LOGIN_ADDR";
    public static final String LOGIN_PORT_COLUMN = "LOGIN_PORT";

    /* 步数表 */
    public static final String STEP_COUNT_TABLE = "STEP_COUNT";
    /**
     * STEP_DATE and STEP reappear in STEP_COUNT_WHEN_REBOOT, so the two step tables share these
     * column names.
     */
    public static final String STEP_COUNT_DATE_COLUMN = "STEP_DATE";
    public static final String STEP_BEGIN_COLUMN = "STEP_BEGIN";
    public static final String STEP_END_COLUMN = "STEP_END";
    public static final String STEP_RESET_COLUMN = "STEP_RESET";
    public static final String STEP_COUNT_STEP_COLUMN = "STEP";
    
    /* 步数表 */
    public static final String STEP_COUNT_WHEN_REBOOT_TABLE = "STEP_COUNT_WHEN_REBOOT";
    public static final String REBOOT_STEP_DATE_COLUMN = "STEP_DATE";
    public static final String REBOOT_STEP_COLUMN = "STEP";

    /* 资讯表 */
    public static final String INFORMATION_TABLE = "INFORMATION";
    /**
     * INFOR_ID is declared unique in createInformationTable; INFOR_ORDER_NO is the column that the
     * step for 10 adds to older INFORMATION tables.
     */
    public static final String INFOR_ID_COLUMN = "INFOR_ID";
    public static final String INFOR_TITLE_COLUMN = "INFOR_TITLE";
    public static final String INFOR_TIME_COLUMN = "INFOR_TIME";
    public static final String INFOR_URL_COLUMN = "INFOR_URL";
    public static final String INFOR_FLAG_COLUMN = "INFOR_FLAG";
    public static final String INFOR_SAVE_TIME_COLUMN = "INFOR_SAVE_TIME";
    public static final String INFOR_RESOURCE_COLUMN = "INFOR_RESOURCE";
    public static final String INFOR_ORDER_NO_COLUMN = "INFOR_ORDER_NO";
}
