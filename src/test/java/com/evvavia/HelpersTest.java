/*
 * Calls shared helpers directly, each test building its own instance or using a singleton. One
 * test reads Chinese numerals, one loads and repairs the product catalog, and one creates and
 * upgrades the database from every older schema. The last two feed synthetic SMS broadcasts to the
 * SMS monitor and drive the location helper. The product catalog is a singleton shared with the
 * rest of the suite, so its test restores the product id at the end. The SMS and catalog checks
 * idle the main looper so that receivers and posted messages run before their assertions.
 */
package com.evvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClientOption;
import com.garrevan.base.LocationHelper;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.SmsMonitor;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.data.CloudWindowDbHelper;
import com.garrevan.base.data.DatabaseSchema;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Constants;
import com.garrevan.base.util.ChineseNumeralParser;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.youzan.spiderman.g.q;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The public helpers, each through its own calls. */
public class HelpersTest extends AppTest {

    @Test
    public void chineseNumeralsAndWebCacheNames() {
        // Worked values: "一百零五" is 100 + 5 = 105, and "三万五" reads the trailing 五 as 5000, giving
        // 35000. "一亿二千万" is 100000000 + 2000 × 10000 = 120000000. With the flag true the formal
        // characters 壹佰零伍 also give 105, while "零零" yields null. parseDigits reads each character
        // as one digit, so 一二三 is 123.
        assertEquals(Integer.valueOf(105), ChineseNumeralParser.parseChineseNumber("一百零五", false));
        assertEquals(Integer.valueOf(35000), ChineseNumeralParser.parseChineseNumber("三万五", false));
        assertEquals(Integer.valueOf(120000000), ChineseNumeralParser.parseChineseNumber("一亿二千万", false));
        assertEquals(Integer.valueOf(105), ChineseNumeralParser.parseChineseNumber("壹佰零伍", true));
        assertNull(ChineseNumeralParser.parseChineseNumber("零零", true));
        assertEquals(123, ChineseNumeralParser.parseDigits("一二三"));

        Uri js = Uri.parse("https://shop.example.com/static/app.min.js?v=3#x");
        assertEquals("https://shop.example.com/static/app.min.js", q.a(js));
        assertEquals("https://shop.example.com/item.html?id=7", q.a(Uri.parse("https://shop.example.com/item.html?id=7")));
        assertTrue(q.c(Uri.parse("https://shop.example.com/a/LOGO.PNG")));
        assertEquals("application/x-javascript", q.a(q.b(js)));
    }

    @Test
    public void productCatalogFromTheCloudZip() throws Exception {
        ProductCatalog catalog = ProductCatalog.getInstance();
        catalog.setProductId(Constants.PRODUCT_ID);
        // Setting the product id starts loading the catalog, so lookups return null until the wait
        // sees the first product.
        waitFor("the catalog", () -> catalog.findByCode("100201") != null);
        assertEquals("智能空调", catalog.findByCode("100201").getName());
        assertEquals("温湿度计", catalog.findByModel("TH01").getName());
        assertTrue(catalog.isKnownModel("SP01"));
        assertFalse(catalog.isKnownModel("XX99"));
        assertEquals(6, catalog.getAllCategories().size());
        assertEquals("100100201AC01", catalog.getCategoryKey("100201"));
        assertNotNull(catalog.getProductIcon("100201", true));

        File dir = new File(Constant.cloudWindowDir, "products/" + Constants.PRODUCT_ID);
        // extractProductZip reports false when every file is present. After one file is deleted,
        // it reports true and restores that file; the loop checks this for the JSON file and for
        // an image.
        assertFalse("complete, nothing to extract", catalog.extractProductZip());
        for (String lost : new String[]{Constants.PRODUCT_ID + ".json", "images/ac.png"}) {
            assertTrue(new File(dir, lost).delete());
            assertTrue(lost, catalog.extractProductZip());
            assertTrue(lost, new File(dir, lost).exists());
        }
        assertTrue(new File(dir, "images/plug.png").delete());
        // reextractProducts restores the deleted icon without any missing-file check being
        // asserted.
        catalog.reextractProducts();
        assertTrue(new File(dir, "images/plug.png").exists());
        assertEquals("智能插座", catalog.findByCode("100101").getName());

        boolean[] reloaded = {false};
        // The flag is set when a message with what == 2017 reaches the registered sender, and the
        // test takes that message as the reload signal.
        MessageSender s = new MessageSender(m -> reloaded[0] |= m.what == 2017);
        MessageSender.addSelf(s);
        DeviceDataManager.downloadCatalog(Constants.PRODUCT_ID);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, idling the main looper each pass so the message is
        // delivered. The lookup in the loop reads the catalog while the download replaces it, and
        // the count of 6 categories afterwards shows the reload kept it whole.
        while (!reloaded[0] && System.currentTimeMillis() < end) {
            catalog.findByCode("100101"); // the screens read it on the main thread meanwhile
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("reloaded", reloaded[0]);
        assertEquals(6, catalog.getAllCategories().size());

        catalog.setProductId("9999"); // no catalog here yet
        assertFalse(catalog.isKnownModel("100201"));
        catalog.setProductId(Constants.PRODUCT_ID);
    }

    @Test
    public void databaseIsCreatedAndUpgradedFromEachOldVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A database created at the current version gets a round trip on SERVER: insert, then
        // update one row by its old address, then read the new value, then delete exactly one row.
        CloudWindowDbHelper fresh = new CloudWindowDbHelper(app, "fresh.db", DatabaseSchema.DB_VERSION);
        ContentValues row = new ContentValues();
        row.put("API_ADDR", "http://a");
        assertTrue(fresh.insertRow("SERVER", null, row) > 0);
        row.put("API_ADDR", "http://b");
        assertEquals(1, fresh.updateRows("SERVER", row, "API_ADDR=?", new String[]{"http://a"}));
        assertEquals("http://b", first(fresh.queryTable("SERVER", null, null, null, null, null, null)));
        assertEquals(1, fresh.deleteRows("SERVER", null, null));

        // For each version from 2 up to one below the current one, the loop builds by hand only
        // the tables and columns that version had, inserts one DEVICE row and stamps the version.
        // For example, v = 5 has DEVICE with ISSHOW but without ORDERNO or LANPIN, USER without
        // UID, and no SERVER table. Opening it with the helper then has to upgrade it.
        for (int v = 2; v < DatabaseSchema.DB_VERSION; v++) {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("v" + v + ".db"), null);
            db.execSQL("create table MSG(ID integer primary key autoincrement, TITLE varchar(100)"
                    + (v >= 10 ? ", IMAGE varchar(100)" : "") + ")");
            db.execSQL("create table DEVICE(ID integer primary key autoincrement, DID varchar(100)" + (v >= 4 ? ", ISSHOW varchar(1)" : "")
                    + (v >= 6 ? ", ORDERNO integer" : "") + (v >= 8 ? ", LANPIN varchar(50)" : "") + ")");
            db.execSQL("insert into DEVICE(DID) values('kept')");
            if (v >= 3) db.execSQL("create table COMMON_DATA(ID integer primary key autoincrement, DATA_TYPE text)");
            if (v >= 4) db.execSQL("create table USER(USERNAME varchar(16)" + (v >= 7 ? ", UID varchar(64)" : "") + ")");
            if (v >= 5) db.execSQL("create table GROUP_TABLE(TGID integer primary key autoincrement, GID varchar(100))");
            if (v >= 5) db.execSQL("create table MAP(DEVICETID integer primary key autoincrement, DEVICEID varchar(100))");
            if (v >= 9) db.execSQL("create table SERVER(API_ADDR varchar(200), LOGIN_ADDR varchar(100))");
            if (v >= 10) db.execSQL("create table STEP_COUNT(STEP_DATE varchar(20))");
            if (v >= 10) db.execSQL("create table STEP_COUNT_WHEN_REBOOT(STEP_DATE varchar(20))");
            if (v >= 10) db.execSQL("create table INFORMATION(INFOR_ID varchar(32) unique)");
            db.setVersion(v);
            db.close();

            CloudWindowDbHelper helper = new CloudWindowDbHelper(app, "v" + v + ".db", DatabaseSchema.DB_VERSION);
            // The query fails unless the upgrade added every missing DEVICE column. Reading "kept"
            // shows the old row survived, and a database from before v4 gets ISSHOW filled with
            // "1".
            assertEquals("from " + v, "kept", first(helper.queryRawSql("select DID, ISSHOW, ORDERNO, LANPIN from DEVICE", null)));
            if (v < 4) {
                assertEquals("1", first(helper.queryRawSql("select ISSHOW from DEVICE", null)));
            }
            // Each of these selects throws if the upgrade left its column out; the cursors are
            // closed at once because only the absence of an error matters.
            helper.queryRawSql("select UID from USER", null).close();
            helper.queryRawSql("select IMAGE from MSG", null).close();
            helper.queryRawSql("select INFOR_ORDER_NO from INFORMATION", null).close();
            helper.close();
        }
    }

    /**
     * Returns the first column of the first row, or null for an empty result, and always closes
     * the cursor.
     */
    private static String first(Cursor c) {
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static void sms(String body) throws Exception {
        // The body is encoded as big-endian UTF-16, and its byte count goes into the single byte
        // after the header.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMS-DELIVER from 10690000, UCS-2 text
        pdu.write(new byte[]{0, 4, 8, (byte) 0x81, 0x01, (byte) 0x96, 0, 0, 0, 8, 0x42, 0x10, 0x01, 0x21, 0x43, 0x65, 0, (byte) text.length});
        pdu.write(text);
        // The PDU goes out as a system SMS broadcast, and idling the looper runs the monitor's
        // receiver before the next message.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsMonitorPassesOnlyTaggedCodeMessagesWhileRegistered() throws Exception {
        SmsMonitor sms = new SmsMonitor(RuntimeEnvironment.getApplication());
        List<String> got = new ArrayList<>();
        sms.setListener(got::add);
        sms.register();
        // Registering twice and then unregistering once must still stop delivery, as the last
        // message shows.
        sms.register();
        for (String text : new String[]{"【云窗】您的验证码是 386512", "您的验证码是 111111", "【云窗】欢迎使用"}) {
            sms(text);
        }
        sms.unregister();
        sms("【云窗】您的验证码是 222222");
        // Of the messages sent while registered, only the one that has both the bracketed tag and
        // a code gets through. The untagged code and the tagged greeting are both dropped.
        assertEquals(List.of("【云窗】您的验证码是 386512"), got);

        // extractBetween on "code:1234;" gives "1234" between ":" and ";". A start marker that is
        // absent ("#") with a null end gives the whole text, and a null start gives the text up to
        // ":".
        assertEquals("1234", sms.extractBetween("code:1234;", ":", ";"));
        assertEquals("code:1234;", sms.extractBetween("code:1234;", "#", null));
        assertEquals("code", sms.extractBetween("code:1234;", null, ":"));
        assertTrue(sms.containsAnyMatch(new String[]{"x", "http://a"}, "http://a/b", true));
        assertFalse(sms.containsAnyMatch(new String[]{"/b"}, "http://a/b", true));
        assertTrue(sms.containsAnyMatch(new String[]{"/b"}, "http://a/b", false));
    }

    @Test
    public void locationHelperDrivesTheBaiduClient() {
        LocationHelper location = new LocationHelper(RuntimeEnvironment.getApplication());
        assertTrue(location.registerListener(new BDAbstractLocationListener() {
        }));
        location.start();
        assertTrue(location.isStarted());
        LocationClientOption option = new LocationClientOption();
        // The static setOption applies to the running client, stops it and is read back by
        // getOption; a null option returns false.
        assertTrue(LocationHelper.setOption(option));
        assertFalse("setting options stops the client", location.isStarted());
        assertEquals(option, location.getOption());
        assertFalse(LocationHelper.setOption(null));
    }
}
