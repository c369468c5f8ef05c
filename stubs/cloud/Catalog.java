// Stand-in for the device cloud's product data: the catalog (categories, models with their
// attributes, firmware and add guides) and the images and catalog zip built from it.
package cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Catalog {
    /** products/&lt;id&gt;/&lt;id&gt;.json as the app reads it; leaves are models (addType 10010 = AP capable). */
    static final String JSON = """
        {"data":[{"name":"全部","icon":"all.png","children":[
          {"name":"插座","icon":"cat_plug.png","children":[
            {"modelId":"100101","addType":"001","firm":"01","product":"01","model":"SP01","name":"智能插座","desc":"Wi-Fi 插座",
             "icon":"plug.png","deviceType":"1","firmware":{"version":"1.1.0","info":"修复定时问题"},
             "attrs":[{"aid":1,"name":"开关","type":2,"cond":3,"readOnly":0,"min":0,"max":1}],
             "defaults":{"1":"0"},
             "guide":["插上插座，长按按键 5 秒直到指示灯快闪","手机连接家中 Wi-Fi，点击下一步"],
             "apGuide":["长按按键 10 秒直到指示灯慢闪","连接设备热点后返回应用"]}]},
          {"name":"空调","icon":"cat_ac.png","children":[
            {"modelId":"100201","addType":"10010","firm":"02","product":"01","model":"AC01","name":"智能空调","desc":"空调伴侣",
             "icon":"ac.png","deviceType":"2","firmware":{"version":"2.0.1","info":"新增睡眠模式"},
             "attrs":[{"aid":1,"name":"开关","type":2,"cond":3,"readOnly":0,"min":0,"max":1},
                      {"aid":2,"name":"温度","type":1,"cond":3,"readOnly":0,"min":16,"max":30},
                      {"aid":3,"name":"模式","type":5,"cond":3,"readOnly":0,"vs":{"0":"制冷","1":"制热","2":"送风"}}],
             "defaults":{"1":"0","2":"26","3":"0"},
             "guide":["空调伴侣通电，指示灯快闪","输入家中 Wi-Fi 密码"],
             "apGuide":["长按复位键 10 秒","连接热点 AC01-XXXX 后返回应用"]}]},
          {"name":"传感器","icon":"cat_sensor.png","children":[
            {"modelId":"100301","addType":"002","firm":"03","product":"01","model":"TH01","name":"温湿度计","desc":"扫码添加",
             "icon":"sensor.png","deviceType":"3","firmware":{"version":"1.0.0","info":""},
             "attrs":[{"aid":1,"name":"温度","type":1,"cond":1,"readOnly":1,"min":-20,"max":60},
                      {"aid":2,"name":"湿度","type":1,"cond":1,"readOnly":1,"min":0,"max":100}],
             "defaults":{"1":"25","2":"50"},
             "guide":["取下电池绝缘片","扫描机身二维码"],"apGuide":[]}]}]}]}
        """;

    private Catalog() {
    }

    static JSONObject root() {
        try {
            return new JSONObject(JSON);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collect(JSONObject node, List<JSONObject> out, boolean leavesOnly) {
        JSONArray children = node.optJSONArray("children");
        if (!leavesOnly || children == null) {
            out.add(node);
        }
        for (int i = 0; children != null && i < children.length(); i++) {
            collect(children.optJSONObject(i), out, leavesOnly);
        }
    }

    static List<JSONObject> nodes(boolean leavesOnly) {
        List<JSONObject> out = new ArrayList<>();
        collect(root().optJSONArray("data").optJSONObject(0), out, leavesOnly);
        return out;
    }

    /** The model whose modelId or model name is given, or null. */
    static JSONObject model(String idOrModel) {
        for (JSONObject m : nodes(true)) {
            if (m.optString("modelId").equals(idOrModel) || m.optString("model").equals(idOrModel)) {
                return m;
            }
        }
        return null;
    }

    /** A 64x64 PNG in a colour taken from the name. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The catalog zip for product id: &lt;id&gt;.json and images/&lt;icon&gt; of every node. */
    static byte[] zip(String productId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(productId + ".json"));
            zip.write(JSON.getBytes(StandardCharsets.UTF_8));
            for (JSONObject node : nodes(false)) {
                zip.putNextEntry(new ZipEntry("images/" + node.optString("icon")));
                zip.write(png(node.optString("icon")));
            }
        }
        return bytes.toByteArray();
    }
}
