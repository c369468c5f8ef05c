// Stand-in for the zbar scanner's QR utilities: QR make and image decoding handed on to ZXing.
package cn.bertsir.zbar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    public static d_2 b() {
        return INSTANCE;
    }

    /** A QR code of content, black on white, w x h pixels; null if it cannot be encoded. */
    public Bitmap a(String content, int w, int h) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }

    /** Reads a QR code from the image file. */
    public String c(String path) {
        return decode(path, EnumSet.of(BarcodeFormat.QR_CODE), false);
    }

    /** Reads a one-dimensional barcode from the image file. */
    public String d(String path) {
        return decode(path, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.ITF), false);
    }

    /** Reads any supported code from the image file, trying harder. */
    public String b(String path) {
        return decode(path, null, true);
    }

    private String decode(String path, EnumSet<BarcodeFormat> formats, boolean tryHarder) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / 1024);
        Bitmap bmp = BitmapFactory.decodeFile(path, o);
        if (bmp == null) return null;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        if (formats != null) hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (tryHarder) hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /** Deletes a temporary image file. */
    public void e(String path) {
        new File(path).delete();
    }

    /** Screen width in pixels. */
    public int b(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    public int a(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** A short vibration to confirm a scan. */
    public void c(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    /** Whether external storage is mounted, so that the picker can be pointed at the media store's images. */
    public boolean a() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
