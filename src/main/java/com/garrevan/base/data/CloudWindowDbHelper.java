/*
 * Creates, upgrades and hands out the app's SQLite database, and wraps insert, query, update,
 * delete and raw-query calls on it. Table and column names come from DatabaseSchema. onCreate
 * builds all ten tables in their latest layout. onUpgrade walks an older file forward one version
 * at a time, and drops and rebuilds every table when the steps cannot reach the target version.
 * One SQLiteDatabase handle is cached in a field: the overridden getters reuse it while it is
 * open, and each CRUD method first calls ensureDatabaseOpen so the handle is open, and writable
 * when the call changes data.
 */
package com.garrevan.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrevan.base.util.LogUtil;

/**
 * CloudWindowDbHelper - Helper to manage database creation and version
 * management.
 */
public class CloudWindowDbHelper extends SQLiteOpenHelper implements DatabaseSchema {
	/**
	 * Tag passed to LogUtil for the upgrade and table-creation messages.
	 */
	private static final String LOG_TAG = CloudWindowDbHelper.class.getSimpleName();
	
	/**
	 * Assigned only in the two overridden getters; the CRUD methods use it directly once
	 * ensureDatabaseOpen has run.
	 */
	private SQLiteDatabase database;

	/**
	 * The constructor
	 * 
	 * @param context
	 */
	public CloudWindowDbHelper(Context context) {
		// Opens DB_NAME at DB_VERSION, so the upgrade chain ends exactly at the target version;
		// the null factory gives default cursors.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The constructor
	 * 
	 * @param context
	 * @param name
	 * @param version
	 */
	public CloudWindowDbHelper(Context context, String name, int version) {
		// Lets the caller choose file and version; with a version above 11, e.g. 12 from 10, the
		// step for 10 leaves oldVersion at 11, and since 11 != 12 every table is dropped and
		// rebuilt.
		super(context, name, null, version);
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
        // Any open handle is returned, even a writable one, since reads work on either; a handle
        // closed by close() is replaced by a fresh one from the base class.
        if (database != null && database.isOpen()) {
            return database;
        }

        return (database = super.getReadableDatabase());
    }
	
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // A read-only handle is not reused here, so the base class is asked for a writable one and
        // the field is overwritten with it.
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            // The database is already open for business.
        	return database;
        }

        return (database = super.getWritableDatabase());
    }
    
    @Override
    public synchronized void close() {
    	
        // The base class closes its database, which is the same object held in the field; the
        // field is not cleared, but isOpen() then returns false, so the next getter call reopens
        // it.
        super.close();
    }
    
    /**
     * Ensures that the database is open. It is opened read only when
     * possible.
     *
     * @param write If true, will always open a read-write database.
     */
    private void ensureDatabaseOpen(boolean write) {
        // Both getters assign the field, so after this branch it refers to an open handle unless
        // opening threw.
        if (database == null || !database.isOpen()) {
            // Database is not open, so open it.
            if (write) {

                getWritableDatabase();
            } else {

                getReadableDatabase();
            }
        }

        // Covers a handle left open by an earlier read: getReadableDatabase may return a read-only
        // database, writes through it throw, so the writable getter replaces it.
        if (database != null && write && database.isReadOnly()) {
            // Database is not writable, so open it with getWritable()
            getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Builds every table in the layout the upgrade chain ends with, so a fresh install needs
        // none of the ALTER steps; the drop branch of onUpgrade reuses this.
        createUserTable(database);
        createMsgTable(database);
        createDeviceTable(database);
        createGroupTable(database);
        createMapTable(database);
        createCommonDataTable(database);
        createServerTable(database);
        createStepCountTable(database);
        createStepCountWhenRebootTable(database);
        createInformationTable(database);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Only delegates; no per-open setup is done.
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        LogUtil.info(LOG_TAG,"onUpgrade:oldVersion="+oldVersion +" newVersion="+newVersion);
        // oldVersion is advanced below, so the starting version is kept for the steps that must
        // know whether an earlier step in this same run already created a table.
        final int fromVersion = oldVersion;
        // Each block moves exactly one version and sets oldVersion to the next, so blocks fall
        // through in order: from 5, the steps for 5 through 10 run and oldVersion ends at 11.
        // SQLiteOpenHelper runs this in a transaction, so an exception rolls back every step.
        if (oldVersion == 2) {
            createCommonDataTable(database);
            oldVersion = 3;
        }

        if (oldVersion == 3) {
            // The column is added without a type, then set to 1 on each existing row, one update
            // per row keyed by ID, so rows made before this step are not left NULL.
            database.execSQL("ALTER TABLE " + DEVICE_TABLE + " ADD COLUMN " + IS_SHOW_COLUMN);
            Cursor cursor = database.rawQuery("select * from " + DEVICE_TABLE, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(DEVICE_ROW_ID_COLUMN));
                ContentValues values = new ContentValues();
                values.put(IS_SHOW_COLUMN, Integer.valueOf(1));
                database.update(DEVICE_TABLE, values, DEVICE_ROW_ID_COLUMN + "=?",
                        new String[] { id });
            }
            cursor.close();

            // Creates USER in its current layout, which already has UID, so the UID step below is
            // skipped for a start at 2 or 3.
            createUserTable(database);
            oldVersion = 4;
        }

        if (oldVersion == 4) {
            createGroupTable(database);
            createMapTable(database);
            oldVersion = 5;
        }

        if (oldVersion == 5) {
            database.execSQL("ALTER TABLE " + DEVICE_TABLE + " ADD COLUMN " + ORDER_NO_COLUMN);
            oldVersion = 6;
        }

        if (oldVersion == 6) {
            // SQLite does not enforce varchar lengths, so varchar(255) here behaves the same as
            // varchar(64) in createUserTable.
            // A USER table made at step 3 already has UID.
            if (fromVersion > 3) {
                // Runs only for a start at 4, 5 or 6, the only values both above 3 and still
                // reaching this step.
                database.execSQL("ALTER TABLE " + USER_TABLE + " ADD COLUMN " + UID_COLUMN + " varchar(255)");
            }
            oldVersion = 7;
        }

        if (oldVersion == 7) {
            // Gives LANPIN the same varchar(50) type it has in createDeviceTable.
            database.execSQL("ALTER TABLE " + DEVICE_TABLE + " ADD COLUMN " + LANPIN_COLUMN + " varchar(50)");
            oldVersion = 8;
        }

        if (oldVersion == 8) {
            createServerTable(database);
            oldVersion = 9;
        }

        if (oldVersion == 9) {
            // These three tables are made with their latest columns, including INFOR_ORDER_NO; MSG
            // already exists and only gains IMAGE.
            createStepCountTable(database);
            createStepCountWhenRebootTable(database);
            createInformationTable(database);
            database.execSQL("ALTER TABLE " + MSG_TABLE + " ADD COLUMN " + IMAGE_COLUMN + " varchar(100)");
            oldVersion = 10;
        }
        
        if (oldVersion == 10) {
            LogUtil.info(LOG_TAG, "upgradeVersion to 11");
            // An INFORMATION table made at step 9 already has INFOR_ORDER_NO.
            if (fromVersion > 9) {
                // Reached only for a start at exactly 10, the one value above 9 that still reaches
                // this step.
                addInforOrderNoColumn(database);
            }
            oldVersion = 11;
        }
        
        // Also reached when no step matched, e.g. a start at 1 leaves oldVersion at 1; all ten
        // tables are then dropped with their rows and onCreate rebuilds them empty.
        if (oldVersion != newVersion) {
            // Unknown upgrade path: drop all tables and recreate them
            database.execSQL("drop table if exists " + MSG_TABLE);
            database.execSQL("drop table if exists " + DEVICE_TABLE);
            database.execSQL("drop table if exists " + COMMON_DATA_TABLE);
            database.execSQL("drop table if exists " + USER_TABLE);
            database.execSQL("drop table if exists " + MAP_TABLE);
            database.execSQL("drop table if exists " + GROUP_TABLE);
            database.execSQL("drop table if exists " + SERVER_TABLE);
            database.execSQL("drop table if exists " + STEP_COUNT_TABLE);
            database.execSQL("drop table if exists " + STEP_COUNT_WHEN_REBOOT_TABLE);
            database.execSQL("drop table if exists " + INFORMATION_TABLE);
            onCreate(database);

        }
    }

    private void createInformationTable(SQLiteDatabase database) {
    	LogUtil.info(LOG_TAG,"createInformationTable");
        // INFOR_ID is unique, so inserting an existing id fails and insertRow returns -1 instead
        // of adding a second row.
        String sql = "create table " + INFORMATION_TABLE + "(" + INFOR_ID_COLUMN
                + " varchar(32) unique," + INFOR_TITLE_COLUMN + " varchar(50)," + INFOR_TIME_COLUMN
                + " varchar(20)," + INFOR_URL_COLUMN + " varchar(50)," + INFOR_FLAG_COLUMN
                + " varchar(10)," + INFOR_SAVE_TIME_COLUMN + " varchar(64)," + INFOR_RESOURCE_COLUMN
                + " varchar(64)," + INFOR_ORDER_NO_COLUMN + " integer)";
        database.execSQL(sql);

    }

    private void createServerTable(SQLiteDatabase database) {
        // No key or unique column, so several rows can be stored.
        String sql = "create table " + SERVER_TABLE + "(" + API_ADDR_COLUMN + " varchar(200),"
                + LOGIN_ADDR_COLUMN + " varchar(100)," + LOGIN_PORT_COLUMN + " varchar(20))";

        database.execSQL(sql);

    }

    protected void createDeviceTable(SQLiteDatabase database) {
        // Besides the base columns, this includes ISSHOW, ORDERNO and LANPIN, the columns the
        // steps for 3, 5 and 7 add, so fresh and upgraded DEVICE tables have the same column set.
        String sql = "create table " + DEVICE_TABLE + "(" + DEVICE_ROW_ID_COLUMN
                + " integer PRIMARY KEY autoincrement," + DID_COLUMN + " varchar(100),"
                + PID_COLUMN + " varchar(100),"
                + DEVICE_USER_COLUMN + " varchar(100),"
                + MODEL_COLUMN + " varchar(100)," + DEVICE_NAME_COLUMN + " varchar(100)"
                + "," + VERSION_COLUMN + " varchar(20)," + IS_DEFAULT_COLUMN + " varchar(1),"
                + NEW_COLUMN + " varchar(1),"+ IS_SHOW_COLUMN + " varchar(1),"+ ORDER_NO_COLUMN + " integer," + LANPIN_COLUMN + " varchar(50))";

        database.execSQL(sql);
    }

    private void createStepCountTable(SQLiteDatabase database) {
        // Neither step table has a key or unique column, so several rows can share a date.
        String sql = "create table " + STEP_COUNT_TABLE + "("
                + STEP_COUNT_DATE_COLUMN + " varchar(20),"
                + STEP_BEGIN_COLUMN + " integer," + STEP_END_COLUMN + " integer,"
                + STEP_RESET_COLUMN + " integer," + STEP_COUNT_STEP_COLUMN + " integer)";

        database.execSQL(sql);
    }
    
    private void createStepCountWhenRebootTable(SQLiteDatabase database) {
        String sql = "create table " + STEP_COUNT_WHEN_REBOOT_TABLE + "("
                + REBOOT_STEP_DATE_COLUMN + " varchar(20),"
                + REBOOT_STEP_COLUMN + " integer)";

        database.execSQL(sql);
    }

    private void addInforOrderNoColumn(SQLiteDatabase database) {
    	// Used only by the step for 10; on a table that already has INFOR_ORDER_NO this ALTER
    	// fails with a duplicate-column error.
    	String sql = "ALTER TABLE "+INFORMATION_TABLE+" ADD COLUMN "+INFOR_ORDER_NO_COLUMN+" integer";
    	database.execSQL(sql);
    }
    
    protected void createMsgTable(SQLiteDatabase database) {
        // IMAGE is part of the fresh layout; older MSG tables get it from the step for 9.
        String sql = "create table " + MSG_TABLE + "(" + MSG_ID_COLUMN
                + " integer PRIMARY KEY autoincrement," + TITLE_COLUMN
                + " varchar(100)," + DESCRIPTION_COLUMN + " varchar(100)," + CONTENT_COLUMN
                + " varchar(1000)," + RECV_TIME_COLUMN + " varchar(50)," + MSG_DEVICE_COLUMN
                + " varchar(50)," + TYPE_COLUMN + " varchar(5)," + LEVEL_COLUMN + " varchar(5),"
                + OFFICIAL_ID_COLUMN + " varchar(50)," + IS_READ_COLUMN + " varchar(1),"
                + IMAGE_COLUMN + " varchar(100)," + MSG_DUSER_COLUMN + " varchar(64))";

        database.execSQL(sql);
    }

    protected void createGroupTable(SQLiteDatabase database) {
        String sql = "create table " + GROUP_TABLE + "(" + TGID_COLUMN + " integer PRIMARY KEY autoincrement," +
               GUSER_COLUMN + " varchar(100)," + GID_COLUMN + " varchar(100)," + GROUP_NAME_COLUMN + " varchar(100))";

        database.execSQL(sql);
    }

    protected void createMapTable(SQLiteDatabase database) {
        String sql = "create table " + MAP_TABLE + "(" + MAP_TID_COLUMN + " integer PRIMARY KEY autoincrement," +
                MAP_USER_COLUMN + " varchar(100)," + MAP_DEVICE_ID_COLUMN + " varchar(100)," + MAP_GROUP_ID_COLUMN + " varchar(100))";

        database.execSQL(sql);
    }
    
    protected void createUserTable(SQLiteDatabase database) {
        // UID is part of this layout, so a USER table made here, by onCreate or by the step for 3,
        // must not get the later UID ALTER.
        String sql = "create table " + USER_TABLE + "(" + USERNAME_COLUMN + " varchar(16)," + UID_COLUMN + " varchar(64)," + TELEPHONE_COLUMN
                + " varchar(14)," + NICKNAME_COLUMN + " varchar(16)," + PASSWORD_COLUMN
                + " varchar(64)," + SUBSCRIBE_COLUMN + " varchar(4)," + USER_TYPE_COLUMN
                + " varchar(4)," + EMAIL_COLUMN + " varchar(64)," + EXT_PROP_COLUMN + " varchar(255),"
                + AVATAR_COLUMN + " varchar(255));";

        database.execSQL(sql);
    }

    protected void createCommonDataTable(SQLiteDatabase database) {
        // DATA_TYPE and DATA1 to DATA15 are all untyped text slots; what each holds is up to the
        // callers.
        String sql = "create table " + COMMON_DATA_TABLE + "(" + COMMON_DATA_ROW_ID_COLUMN
                + " integer PRIMARY KEY autoincrement," + DATA_TYPE_COLUMN + " text,"


                + DATA1_COLUMN + " text," + DATA2_COLUMN + " text," + DATA3_COLUMN + " text,"
                + DATA4_COLUMN + " text," + DATA5_COLUMN + " text," + DATA6_COLUMN + " text,"
                + DATA7_COLUMN + " text," + DATA8_COLUMN + " text," + DATA9_COLUMN + " text,"
                + DATA10_COLUMN + " text," + DATA11_COLUMN + " text," + DATA12_COLUMN + " text,"
                + DATA13_COLUMN + " text," + DATA14_COLUMN + " text," + DATA15_COLUMN + " text)";

        database.execSQL(sql);
    }

    public long insertRow(String tableName, String nullColumnHack, ContentValues values) {
        // Write access is ensured first; insert returns the new row ID, or -1 when the insert
        // fails, e.g. on a duplicate INFOR_ID.
        ensureDatabaseOpen(true);

        return database.insert(tableName, nullColumnHack, values);
    }
    
    public Cursor queryTable(String table, String[] columns, String selection, 
                String[] selectionArgs, String groupBy, String having, String orderBy) {
        // Read access is enough, but an open writable handle is reused; the caller must close the
        // returned cursor.
        ensureDatabaseOpen(false);
        
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    
    public int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        ensureDatabaseOpen(true);
        
        // Returns the number of rows changed; a null whereClause updates every row in the table.
        return database.update(table, values, whereClause, whereArgs);
    }
    
    public int deleteRows(String table, String whereClause, String[] whereArgs) {
        ensureDatabaseOpen(true);
        
        // Returns the number of rows removed; a null whereClause deletes every row.
        return database.delete(table, whereClause, whereArgs);
    }

    public Cursor queryRawSql(String sql, String[] selectionArgs) {
        ensureDatabaseOpen(false);

        // The sql runs as given, with selectionArgs bound in order to its ? placeholders; the
        // caller closes the cursor.
        return database.rawQuery(sql, selectionArgs);
    }

}
