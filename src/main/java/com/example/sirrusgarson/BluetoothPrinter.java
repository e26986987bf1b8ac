/*
 * Prints receipts on a paired Bluetooth thermal printer by drawing each receipt as a bitmap and
 * streaming it as ESC/POS raster data over an RFCOMM socket. printReceipt parses the JSON order
 * and picks an address, either given or found by name among bonded devices. It then reuses or
 * reopens the connection, renders the receipt with createReceiptBitmap at the width chosen by
 * setPaperWidth, and sends it through printRasterBanded. The socket, its stream and the last
 * requested address are shared state: connect fills them, disconnect clears them, and write drops
 * bytes while no stream is open. createReceiptImage reuses the same renderer at a fixed 720-pixel
 * width to save a PNG instead of printing.
 */
package com.example.sirrusgarson;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bluetooth/SPP pos yazici uzerinden dogrudan ESC/POS baski.
 */
public class BluetoothPrinter {

    private static final String TAG = "BTPrinter";

    // SPP - Serial Port Profile (standart POS yazici UUID'si)
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // ESC/POS komutlari
    private static final byte[] ESC_INIT = {(byte)0x1B, (byte)0x40};
    private static final byte[] LF = {(byte)0x0A};

    /**
     * Open RFCOMM socket, null while disconnected; connect assigns it and disconnect closes and
     * clears it together with outputStream.
     */
    private BluetoothSocket socket;
    private OutputStream outputStream;
    /**
     * printReceipt compares the requested address with this value to decide whether the open
     * socket can be reused.
     */
    private String bagliAdres;      // son connect() cagrisinin adresi
    /**
     * After setPaperWidth this is only ever 80 or 58; getPrintDots turns it into the raster width.
     */
    private int paperMM = 80; // Varsayilan 80mm

    public void setPaperWidth(int mm) {
        // 80 or more becomes 80, and anything smaller, including 0 or negative values, becomes 58;
        // so 76 prints at the 58 mm width.
        this.paperMM = (mm >= 80) ? 80 : 58;
    }

    /** Kagit genisligine gore baski piksel genisligi */
    private int getPrintDots() {
        // Both widths are multiples of 8, so each raster row packs into whole bytes: 72 bytes at
        // 576 dots and 48 at 384.
        return (paperMM >= 80) ? 576 : 384;
    }

    /**
     * Eslestirilmis cihazlarda pos yazicisini otomatik bulur.
     * İsimde "MP-B30", "SII", "Printer", "POS", "Thermal" gibi ifadeler arar.
     */
    public String findPrinter() {
        // Returns null when there is no adapter, when the bonded set is null, or when no bonded
        // name matches a keyword.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return null;

        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        if (paired == null) return null;

        // Yaygin yazici isimleri
        String[] printerKeywords = {
            "MP-B30", "MP-B20", "MP-A40", "SII", "Printer", "POS", "Thermal", "HM-"
        };

        // Devices are checked in the set's iteration order and keywords in array order, and the
        // first hit wins. The match is a case-insensitive substring test, so a device named "my
        // pos 58" matches "POS".
        for (BluetoothDevice dev : paired) {
            String name = dev.getName();
            if (name == null) continue;
            String upper = name.toUpperCase();
            for (String kw : printerKeywords) {
                if (upper.contains(kw.toUpperCase())) {
                    return dev.getAddress();
                }
            }
        }
        return null;
    }

    /**
     * Eslestirilmis tum cihazlari JSON dizi olarak dondurur.
     */
    public String getPairedPrinters() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or no bonded set the result is the empty array "[]" rather than null.
        if (adapter == null) return "[]";

        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        if (paired == null) return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // first suppresses the comma before the first object, giving output like [{...},{...}].
        boolean first = true;
        for (BluetoothDevice dev : paired) {
            if (!first) sb.append(",");
            sb.append("{");
            // The name goes through esc so a quote or backslash in a device name cannot break the
            // string; a null name is shown as "?".
            sb.append("\"name\":\"").append(esc(dev.getName() != null ? dev.getName() : "?")).append("\",");
            sb.append("\"address\":\"").append(dev.getAddress()).append("\"");
            sb.append("}");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Belirtilen adrese baglanir (SPP uzerinden).
     */
    public boolean connect(String address) {
        BluetoothDevice dev;
        // Three socket strategies are tried in order, and the method stops at the first that
        // connects: secure SPP, insecure SPP, then a reflective createRfcommSocket on channel 1.
        // It returns false only after all three fail.
        try {
            // Once eski baglantiyi kapat
            disconnect();
            // The address is recorded before any attempt, so after a failed connect it still names
            // the printer that was tried.
            bagliAdres = address;

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return false;

            // getRemoteDevice throws on a malformed address; the catch below turns that into a
            // false result with everything closed.
            dev = adapter.getRemoteDevice(address);
            adapter.cancelDiscovery(); // Arama varsa durdur
        } catch (Exception e) {
            disconnect();
            return false;
        }

        // YONTEM 1: Secure SPP
        try {
            socket = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            // A failed attempt closes its own socket so the next strategy starts from a fresh one.
            try { if (socket != null) socket.close(); } catch (Exception ignore) {}
        }

        // YONTEM 2: Insecure SPP
        try {
            socket = dev.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            try { if (socket != null) socket.close(); } catch (Exception ignore) {}
        }

        // YONTEM 3: Reflection yedek (createRfcommSocket channel 1)
        try {
            Method m = dev.getClass().getMethod("createRfcommSocket", int.class);
            // Channel 1 is passed directly instead of being looked up through the service record
            // used by the first two methods.
            socket = (BluetoothSocket) m.invoke(dev, 1);
            socket.connect();
            outputStream = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            try { if (socket != null) socket.close(); } catch (Exception ignore) {}
        }

        return false;
    }

    public void disconnect() {
        // The stream is closed before the socket and errors from either are ignored. Nulling both
        // makes isConnected false and write a no-op, and calling this while already disconnected
        // does nothing.
        try { if (outputStream != null) outputStream.close(); } catch (Exception ignore) {}
        try { if (socket != null) socket.close(); } catch (Exception ignore) {}
        outputStream = null;
        socket = null;
    }

    public boolean isConnected() {
        // False whenever socket is null, that is before the first connect or after disconnect.
        return socket != null && socket.isConnected();
    }

    /**
     * Ana baski fonksiyonu.
     * JSON verisini alir, fis resmini raster olarak Bluetooth uzerinden gonderir.
     */
    public String printReceipt(String jsonData) {
        try {
            // Every outcome is returned as a JSON string carrying success and, on failure, error;
            // no exception leaves this method.
            JSONObject d = new JSONObject(jsonData);
            String addr = d.optString("printer_address", "");

            // Adres yoksa otomatik bul
            if (addr.isEmpty()) {
                addr = findPrinter();
                if (addr == null) {
                    return "{\"success\":false,\"error\":\"Bluetooth yazici bulunamadi. Eslestirme yapin.\"}";
                }
            }

            // Baglanti: acik baglanti baska bir yaziciya ise istenene yeniden baglanilir
            if (!isConnected() || !addr.equals(bagliAdres)) {
                // A matching open connection is reused across receipts; otherwise connect first
                // closes whatever was open.
                if (!connect(addr)) {
                    return "{\"success\":false,\"error\":\"Yaziciya baglanamadi: " + addr + "\"}";
                }
            }

            // Fis resmini olustur
            Bitmap bmp = createReceiptBitmap(jsonData, getPrintDots());
            // null means rendering threw; the connection is left open in that case.
            if (bmp == null) {
                return "{\"success\":false,\"error\":\"Fis resmi olusturulamadi\"}";
            }

            // ESC @ resets the printer's modes before any raster data is sent.
            write(ESC_INIT);
            Thread.sleep(100);
            printRasterBanded(bmp);
            // The bitmap is freed as soon as all bands have been written.
            bmp.recycle();

            // Kagidi ilerletmek icin 8 LF gonder
            for (int i = 0; i < 8; i++) write(LF);

            outputStream.flush();
            return "{\"success\":true}";

        } catch (Exception e) {
            // Any exception, including a write failure in the middle of a print, drops the
            // connection so the next call reconnects from scratch.
            Log.e(TAG, "Yazdirma hatasi: " + e.getMessage());
            disconnect();
            return "{\"success\":false,\"error\":\"Yazdirma hatasi: " + esc(e.getMessage()) + "\"}";
        }
    }

    /**
     * Bitmap'i GS v 0 raster formatinda 64 satirlik bantlar halinde gonderir.
     * Bantlar arasinda 250 ms beklenir, veri 1024 byte'lik parcalarla yazilir.
     * Gri ton yok: her piksel aydinligina gore siyah ya da beyaz yapilir.
     */
    private void printRasterBanded(Bitmap src) throws Exception {
        final int w = src.getWidth();
        final int h = src.getHeight();
        // Rows pack 8 pixels per byte, rounding up: 576 dots give 72 bytes, 384 give 48, and a
        // 721-pixel row would need 91.
        final int bytesPerLine = (w + 7) / 8;
        final int BAND_H = 64;

        // The pixel buffer is sized for a full band and reused; a shorter last band fills only its
        // first w*bh entries.
        int[] pixels = new int[w * BAND_H];

        for (int yOff = 0; yOff < h; yOff += BAND_H) {
            // A 1000-row receipt gives 15 full bands of 64 rows and a last band of 40 rows (1000 -
            // 960).
            final int bh = Math.min(BAND_H, h - yOff);

            src.getPixels(pixels, 0, w, 0, yOff, w, bh);

            // A new zeroed array for each band means every bit starts white, and only dark pixels
            // set bits.
            byte[] data = new byte[bytesPerLine * bh];
            for (int y = 0; y < bh; y++) {
                final int rowOff = y * w;
                final int dataRowOff = y * bytesPerLine;
                for (int x = 0; x < w; x++) {
                    final int px = pixels[rowOff + x];
                    final int r = (px >> 16) & 0xFF;
                    final int g = (px >> 8) & 0xFF;
                    final int b = px & 0xFF;
                    // Aydinlik (luma)
                    final int gray = (r * 299 + g * 587 + b * 114) / 1000;
                    if (gray < 128) {
                        // Bit 7 is the leftmost pixel of each byte: x=10 lands in byte 1 under
                        // mask 0x80>>2 = 0x20.
                        data[dataRowOff + (x >> 3)] |= (byte)(0x80 >> (x & 7));
                    }
                }
            }

            // Bantlar arasinda 250 ms bekleme
            outputStream.flush();
            // Data is flushed before every band, but the pause applies only between bands, so the
            // first band follows the header without waiting.
            if (yOff > 0) Thread.sleep(250);

            // GS v 0, normal mod
            byte[] hdr = new byte[]{
                (byte)0x1D, (byte)0x76, 0x30, 0,
                (byte)(bytesPerLine & 0xFF),
                (byte)((bytesPerLine >> 8) & 0xFF),
                (byte)(bh & 0xFF),
                (byte)((bh >> 8) & 0xFF)
            };
            // The GS v 0 header uses mode 0, followed by the width in bytes and the height in
            // dots, each written low byte first. For example, 72 bytes by 64 rows gives 48 00 40
            // 00.
            write(hdr);

            final int CHUNK = 1024;
            for (int off = 0; off < data.length; off += CHUNK) {
                // A 72-by-64 band is 4608 bytes, sent as four 1024-byte writes followed by a final
                // 512.
                int len = Math.min(CHUNK, data.length - off);
                outputStream.write(data, off, len);
            }
        }
    }

    /**
     * Fis resmi olusturur (ESC/POS + PNG icin).
     */
    private Bitmap createReceiptBitmap(String jsonData, int W) {
        try {
            // The receipt is drawn top to bottom on a fixed 4000-pixel-tall canvas, with y as a
            // running cursor that each block advances, and the result is cropped to the final y.
            // Sizes are fractions of W, so the same layout scales to 384, 576 or 720 pixels. Any
            // exception, such as malformed JSON, is logged and yields null.
            JSONObject d = new JSONObject(jsonData);

            // 8% side margins: 46 px at 576 wide, 30 at 384 and 57 at 720; the top margin starts y
            // at the same value.
            int pL = (int)(W * 0.08);
            int pR = (int)(W * 0.08);
            int y = pL;

            // Content drawn below 4000 px is lost, because the final crop is capped at the canvas
            // height.
            int maxH = 4000;
            Bitmap bmp = Bitmap.createBitmap(W, maxH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // Filling white matters for printing: untouched transparent pixels are 0 in every
            // channel and would come out black after thresholding.
            c.drawColor(Color.WHITE);

            Paint p = new Paint();
            p.setAntiAlias(true);  // Kenar yumusatma
            p.setColor(Color.BLACK);
            p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

            DashPathEffect dash = new DashPathEffect(new float[]{6, 4}, 0);

            // --- ÜST ÇİZGİ ---
            p.setStrokeWidth(3f);
            c.drawLine(pL, y, W - pR, y, p);
            y += 14;

            // --- BAŞLIK ---
            float tsize = W * 0.065f;
            p.setTextSize(tsize); p.setFakeBoldText(true);
            String ht = "— ADİSYON FİŞİ —";
            float tw = p.measureText(ht);
            // drawText places text by its baseline, so y + size puts the top of the line near y;
            // (W - width) / 2 centres it.
            c.drawText(ht, (W - tw) / 2, y + tsize, p);
            y += (int)(tsize * 1.6f);

            float ssize = W * 0.032f;
            p.setTextSize(ssize); p.setFakeBoldText(false);
            String st = "* Bu fiş bilgi amaçlıdır *";
            tw = p.measureText(st);
            c.drawText(st, (W - tw) / 2, y + ssize, p);
            y += (int)(ssize * 2);

            y = drawDash(c, p, dash, pL, W - pR, y);

            // --- INFO (MASA, GARSON, TARİH) ---
            float isize = W * 0.042f;
            p.setTextSize(isize); p.setFakeBoldText(true);
            int lh = (int)(isize * 1.6f);

            String masaNo = d.optString("masa_no", "");
            // A table number of "Paket" is skipped just like an empty one, so no Masa line is
            // drawn.
            if (!masaNo.isEmpty() && !masaNo.equals("Paket")) {
                c.drawText("Masa   : " + masaNo, pL, y + isize, p); y += lh;
            }
            String garson = d.optString("garson_adi", "");
            if (!garson.isEmpty()) {
                c.drawText("Garson : " + garson, pL, y + isize, p); y += lh;
            }
            // The date and adisyon lines are always drawn, even when their JSON fields are missing
            // and print empty.
            c.drawText("Tarih  : " + d.optString("tarih", "") + "  " + d.optString("saat", ""), pL, y + isize, p); y += lh;
            c.drawText("Adisyon: " + d.optString("adisyon_no", ""), pL, y + isize, p); y += lh;

            p.setFakeBoldText(false);
            y = drawDash(c, p, dash, pL, W - pR, y);

            // --- ÜRÜN BAŞLIĞI ---
            isize = W * 0.040f;
            p.setTextSize(isize); p.setFakeBoldText(true);
            lh = (int)(isize * 1.6f);
            c.drawText("Ürün", pL, y + isize, p);
            String sh = "Tutar";
            float shw = p.measureText(sh);
            c.drawText(sh, W - pR - shw, y + isize, p);
            y += (int)(isize * 1.7f);

            p.setStrokeWidth(1.0f);
            // The dash effect is cleared right after this line so later text is not drawn dashed;
            // drawDash does the same.
            p.setPathEffect(dash);
            c.drawLine(pL, y, W - pR, y, p);
            p.setPathEffect(null);
            y += 10;

            // --- ÜRÜNLER ---
            JSONArray items = d.optJSONArray("items");
            if (items != null) {
                p.setTextSize(isize); p.setFakeBoldText(true);
                lh = (int)(isize * 1.6f);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    double miktar = it.optDouble("miktar", 1);
                    // Whole quantities print without decimals (2.0 becomes "2"), and others print
                    // with two decimals (1.5 becomes "1.50").
                    String qty = (miktar == Math.floor(miktar))
                            ? String.valueOf((int)miktar)
                            : String.format(Locale.US, "%.2f", miktar);
                    String label = qty + "x " + it.optString("urun_adi", "");
                    String val = fmtMoney(it.optDouble("satir_toplam", 0));
                    float vw = p.measureText(val);
                    // Room for the label is the inner width minus the amount's width and a gap of
                    // two text sizes.
                    float maxLW = W - pL - pR - vw - isize * 2;
                    // An overlong label is split over two lines: the prefix that fits, then the
                    // remainder with the amount on the same line.
                    if (p.measureText(label) > maxLW) {
                        String t1 = trimFit(p, label, maxLW);
                        c.drawText(t1, pL, y + isize, p); y += lh;
                        c.drawText(label.substring(t1.length()), pL, y + isize, p);
                        c.drawText(val, W - pR - vw, y + isize, p); y += lh;
                    } else {
                        c.drawText(label, pL, y + isize, p);
                        c.drawText(val, W - pR - vw, y + isize, p); y += lh;
                    }
                }
            }
            p.setFakeBoldText(false);
            y = drawDash(c, p, dash, pL, W - pR, y);

            // --- TOPLAMLAR ---
            p.setTextSize(isize); p.setFakeBoldText(true);
            lh = (int)(isize * 1.6f);
            y = drawLR(c, p, "Ara Toplam", fmtMoney(d.optDouble("ara_toplam", 0)), pL, W - pR, y, isize, lh);
            double ind = d.optDouble("indirim_toplam", 0);
            // The discount line appears only for a positive value and is shown with a leading
            // minus.
            if (ind > 0) y = drawLR(c, p, "İndirim", "-" + fmtMoney(ind), pL, W - pR, y, isize, lh);
            y = drawLR(c, p, "KDV", fmtMoney(d.optDouble("kdv_toplam", 0)), pL, W - pR, y, isize, lh);

            // --- TOPLAM ---
            p.setStrokeWidth(3f);
            c.drawLine(pL, y, W - pR, y, p);
            y += 14;
            float totSize = W * 0.070f;
            p.setTextSize(totSize); p.setFakeBoldText(true);
            String totL = "TOPLAM";
            String totV = "₺" + fmtMoney(d.optDouble("genel_toplam", 0));
            c.drawText(totL, pL, y + totSize, p);
            float totVW = p.measureText(totV);
            c.drawText(totV, W - pR - totVW, y + totSize, p);
            y += (int)(totSize * 1.6f);

            c.drawLine(pL, y, W - pR, y, p);
            y += 14;

            // --- ALT NOT ---
            p.setTextSize(isize); p.setFakeBoldText(true);
            String thx = "TEŞEKKÜR EDERİZ";
            float thxW = p.measureText(thx);
            c.drawText(thx, (W - thxW) / 2, y + isize, p);
            y += (int)(isize * 3);

            // The copy is cropped to the used height, capped at the canvas height, and then the
            // full-size canvas bitmap is freed.
            Bitmap res = Bitmap.createBitmap(bmp, 0, 0, W, Math.min(y, bmp.getHeight()));
            bmp.recycle();
            return res;

        } catch (Exception e) {
            Log.e(TAG, "Bitmap hata: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fis resmini PNG olarak onbellek klasorune kaydeder.
     */
    public String createReceiptImage(Context ctx, String jsonData) {
        try {
            // The fixed 720-pixel width is used regardless of the paper setting, and no printer
            // connection is needed here.
            Bitmap bmp = createReceiptBitmap(jsonData, 720);
            if (bmp == null) return null;
            File dir = new File(ctx.getCacheDir(), "receipts");
            if (!dir.exists()) dir.mkdirs();
            // The millisecond timestamp keeps names distinct between calls; files accumulate in
            // the cache's receipts folder.
            File f = new File(dir, "fis_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            bmp.recycle();
            return f.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "PNG hata: " + e.getMessage());
            // Any failure, such as an unwritable cache or a failed render, gives null instead of a
            // path.
            return null;
        }
    }

    // ===== Yardimci =====

    private void write(byte[] d) throws Exception {
        // With no open stream the bytes are dropped without any error, so callers only notice
        // through later steps.
        if (outputStream != null) outputStream.write(d);
    }

    private int drawDash(Canvas c, Paint p, DashPathEffect dash, int l, int r, int y) {
        p.setStrokeWidth(1f);
        p.setPathEffect(dash);
        c.drawLine(l, y, r, y, p);
        p.setPathEffect(null);
        // Returns the cursor moved 12 px below the line; the caller must store it for layout to
        // continue.
        return y + 12;
    }

    private int drawLR(Canvas c, Paint p, String l, String r, int lx, int rx, int y, float ts, int h) {
        c.drawText(l, lx, y + ts, p);
        float rw = p.measureText(r);
        c.drawText(r, rx - rw, y + ts, p);
        // Left text starts at lx and right text ends at rx, both on one baseline; the caller's y
        // is advanced by h.
        return y + h;
    }

    private String trimFit(Paint p, String t, float maxW) {
        if (p.measureText(t) <= maxW) return t;
        // Shrinks from the end one character at a time until the prefix fits: if only 20 of 30
        // characters fit, the first 20 are returned. At least one character is returned even when
        // none fits.
        for (int i = t.length() - 1; i > 0; i--) {
            if (p.measureText(t, 0, i) <= maxW) return t.substring(0, i);
        }
        return t.substring(0, 1);
    }

    private String fmtMoney(double v) {
        // Turkish symbols give dot thousands separators and a comma decimal point, so 1234.5
        // becomes "1.234,50"; negatives keep a leading minus.
        DecimalFormatSymbols s = new DecimalFormatSymbols(new Locale("tr", "TR"));
        return new DecimalFormat("#,##0.00", s).format(v);
    }

    private String esc(String s) {
        // The bridge's own escaping: backslash, quote and control characters (a newline in an
        // exception message), so the reply stays JSON. A null message becomes empty.
        return MainActivity.jsKacir(s);
    }
}
