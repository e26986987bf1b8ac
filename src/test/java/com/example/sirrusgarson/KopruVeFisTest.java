/*
 * Tests the JavaScript bridge MainActivity.WebBridge and BluetoothPrinter's receipt output. Two
 * shadows replace the system parts: YazdirmaGolgesi captures the adapter passed to
 * PrintManager.print, and PdfGolgesi draws each PDF page into a Bitmap, so a test can drive layout
 * and write by hand and inspect the pixels. Their static state is reset in kapat. webAc opens the
 * activity in cloud mode and fetches the bridge. Tests then call bridge methods directly or
 * through cagir, which dispatches a command name plus a JSON parameter and returns a JSON result.
 * The Bluetooth tests pair shadow devices and collect the bytes written to Robolectric's socket on
 * a background thread.
 */
package com.example.sirrusgarson;

import static com.example.sirrusgarson.Ortak.PORTAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import sunucu.RestoranSunucusu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {KopruVeFisTest.YazdirmaGolgesi.class, KopruVeFisTest.PdfGolgesi.class})
public class KopruVeFisTest {

    // A sample receipt shared by the tests; miktar 1.5 exercises a fractional quantity, and
    // fisIstenenYaziciyaGider adds printer_address to it by string replace at the opening brace.
    private static final String FIS = "{\"masa_no\":\"5\",\"garson_adi\":\"Ali\",\"tarih\":\"17.12.2026\","
        + "\"saat\":\"19:30\",\"adisyon_no\":\"A-12\",\"items\":[{\"urun_adi\":\"Adana Kebap\",\"miktar\":2,"
        + "\"satir_toplam\":500},{\"urun_adi\":\"Ayran\",\"miktar\":1.5,\"satir_toplam\":45}],"
        + "\"ara_toplam\":545,\"indirim_toplam\":20,\"kdv_toplam\":50,\"genel_toplam\":525}";

    // Yazdırma sisteminin (ana makinenin) yerine: verilen yazdırma işini saklar.
    @Implements(PrintManager.class)
    public static class YazdirmaGolgesi {
        /**
         * Static because Robolectric creates the shadow instances itself; the tests read these
         * through the class.
         */
        static String isAdi;
        /**
         * kapat resets this to null, so the next test's wait for it only passes after a fresh
         * print call.
         */
        static PrintDocumentAdapter uyarlayici;

        @Implementation
        protected PrintJob print(String ad, PrintDocumentAdapter a, PrintAttributes nitelik) {
            isAdi = ad;
            uyarlayici = a;
            return null;
        }
    }

    // Robolectric'te PdfDocument'in yerel kodu yoktur: sayfalar bir Bitmap'e çizilir ve saklanır.
    @Implements(PdfDocument.class)
    public static class PdfGolgesi {
        /**
         * Grows by one bitmap per startPage call across all writes; fisYazdirilir expects two
         * because onWrite runs twice.
         */
        static final List<Bitmap> sayfalar = new ArrayList<>();
        static OutputStream yazilan;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo bilgi) {
            // The bitmap has the page size in PDF points, so an 80 mm receipt page is 226 pixels
            // wide.
            Bitmap b = Bitmap.createBitmap(bilgi.getPageWidth(), bilgi.getPageHeight(), Bitmap.Config.ARGB_8888);
            sayfalar.add(b);
            // Page has no public constructor, so one is built reflectively around a Canvas on the
            // bitmap; everything the adapter draws lands in that bitmap.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(b)), ClassParameter.from(PdfDocument.PageInfo.class, bilgi));
        }

        @Implementation protected void finishPage(PdfDocument.Page sayfa) {}
        /**
         * Keeps the stream only so the test can prove that writing reached the document.
         */
        @Implementation protected void writeTo(OutputStream o) { yazilan = o; }
        @Implementation protected void close() {}
    }

    private RestoranSunucusu sunucu;
    private MainActivity a;
    // Set by webAc together with the activity that owns it.
    private MainActivity.WebBridge k;

    @After
    public void kapat() throws Exception {
        YazdirmaGolgesi.uyarlayici = null;
        // The page list is static and would carry bitmaps into the next test if it were not
        // cleared here.
        PdfGolgesi.sayfalar.clear();
        if (sunucu != null) sunucu.durdur();
    }

    // Bulut adresiyle açılır: web ekranı ağa çıkmadan gelir, köprü hazırdır.
    private void webAc() {
        // FileProvider köklerini durağan bellekte tutar; her testin önbellek klasörü ayrıdır.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Ortak.bulut().apply();
        a = Ortak.ac();
        // Bridge of the web view just opened; tests call it directly instead of going through
        // JavaScript.
        k = Ortak.kopru(a);
    }

    @Test
    public void kullaniciBilgisiServisiBaslatirVeTemizler() {
        webAc();
        // Saving the user must write the three prefs, start BildirimServisi and show the
        // notification setup dialog that contains kurMarka.
        k.setUserInfo("7", "yonetici", "Ayşe");
        Ortak.isle();
        assertEquals("7", Ortak.prefs().getString("user_id", ""));
        assertEquals("yonetici", Ortak.prefs().getString("user_rol", ""));
        assertEquals("Ayşe", Ortak.prefs().getString("user_ad", ""));
        Intent servis = shadowOf(a).getNextStartedService();
        assertEquals(BildirimServisi.class.getName(), servis.getComponent().getClassName());
        assertNotNull(Ortak.diyalog().findViewById(R.id.kurMarka));
        // Clearing must remove the user prefs and stop the same service.
        k.clearUserInfo();
        assertFalse(Ortak.prefs().contains("user_id"));
        assertFalse(Ortak.prefs().contains("user_ad"));
        assertEquals(BildirimServisi.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void basitKopruCevaplari() {
        Ortak.prefs().edit().putString("fcm_token", "jeton-1").apply();
        webAc();
        assertEquals("jeton-1", k.getFcmToken());
        // No devices are paired, so the printer list is empty, Bluetooth is reported missing, and
        // printing fails with success false.
        assertEquals("[]", k.getPrinters());
        assertFalse(k.hasBluetooth());
        assertTrue(k.printReceipt(FIS).contains("\"success\":false"));
        k.showToast("Sipariş gönderildi");
        Ortak.isle();
        assertEquals("Sipariş gönderildi", ShadowToast.getTextOfLatestToast());
        k.setPaperWidth(58);
        // The paper width is stored in the activity's btPrinter field, read here by reflection.
        assertEquals(58, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(a, "btPrinter"), "paperMM"));
    }

    // Başlatılan ilk eylem niyeti (açılıştaki bildirim izni isteği gibi öncekiler atlanır).
    private Intent baslatilan(String eylem) {
        // A one-element array lets the lambda store the intent; activities with other actions are
        // discarded, and on timeout the last one seen (possibly null) is returned.
        Intent[] i = new Intent[1];
        Ortak.bekle(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null
            && eylem.equals(i[0].getAction()));
        return i[0];
    }

    @Test
    public void fisPaylasilir() throws Exception {
        webAc();
        k.shareReceipt(FIS);
        Intent secici = baslatilan(Intent.ACTION_CHOOSER);
        assertEquals(Intent.ACTION_CHOOSER, secici.getAction());
        Intent gonder = secici.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, gonder.getAction());
        assertEquals("image/png", gonder.getType());
        Uri uri = gonder.getParcelableExtra(Intent.EXTRA_STREAM);
        // Strips the generated fis_<digits>.png name and checks the rest of the content URI, that
        // is, the FileProvider authority and its receipts path.
        assertEquals("content://com.example.sirrusgarson.fileprovider/receipts/", uri.toString().replaceAll("fis_\\d+\\.png$", ""));
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            // The shared PNG must be readable through the content resolver and 720 pixels wide,
            // the same width as in fisResmiYaziIcerir.
            assertEquals(720, BitmapFactory.decodeStream(in).getWidth());
        }
        // Malformed JSON must not throw; the failure is reported by a toast instead.
        k.shareReceipt("{bozuk");
        assertTrue(Ortak.bekle(() -> "Fiş oluşturulamadı".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void fisYazdirilir() throws Exception {
        webAc();
        k.printWithDialog(FIS);
        assertTrue(Ortak.bekle(() -> YazdirmaGolgesi.uyarlayici != null));
        assertTrue(YazdirmaGolgesi.isAdi.startsWith("OrnekGarson_Fis_"));
        PrintDocumentInfo[] bilgi = new PrintDocumentInfo[1];
        // An A4 page is offered, yet the layout still reports one page and the drawn page is 226
        // points wide, so the receipt keeps its own 80 mm width.
        PrintAttributes nitelik = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        YazdirmaGolgesi.uyarlayici.onLayout(null, nitelik, new CancellationSignal(),
            new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo i, boolean degisti) { bilgi[0] = i; }
            }, null);
        assertEquals(1, bilgi[0].getPageCount());
        int[] biten = new int[1];
        for (int n = 0; n < 2; n++) {                           // önizleme, sonra baskı: iki kez yazılır
            // Each pass writes to a new temporary file descriptor, which is closed after onWrite
            // returns.
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(File.createTempFile("fis", ".pdf"),
                    ParcelFileDescriptor.MODE_READ_WRITE)) {
                YazdirmaGolgesi.uyarlayici.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] s) { biten[0]++; }
                    });
            }
        }
        assertEquals(2, biten[0]);
        YazdirmaGolgesi.uyarlayici.onFinish();
        assertNotNull(PdfGolgesi.yazilan);
        // One page per write, two writes in all; only the first bitmap is checked.
        assertEquals(2, PdfGolgesi.sayfalar.size());
        Bitmap sayfa = PdfGolgesi.sayfalar.get(0);
        assertEquals(226, sayfa.getWidth());                   // 80 mm, PDF noktası
        assertEquals(0xFFFFFFFF, sayfa.getPixel(4, 4));         // kenar boşluğu beyaz
        // More than 200 dark pixels shows that receipt text was actually drawn.
        assertTrue(koyuPiksel(sayfa) > 200);
    }

    private String cagir(String ad, String p) {
        // Passes an empty request id, which is enough for commands that answer at once.
        return k.cagir(ad, p, "");
    }

    @Test
    public void kopruBilgiKomutlari() {
        Ortak.prefs().edit().putString("fcm_token", "jeton-1").apply();
        webAc();
        assertTrue(cagir("surum", "").contains("\"paket\":\"com.example.sirrusgarson\""));
        // Only the first three entries of the capability list are checked, in their fixed order.
        assertTrue(cagir("yetenekler", "").contains("\"liste\":[\"surum\",\"yetenekler\",\"mesaj\""));
        // In cloud mode the active server is the portal and the list holds that one entry, marked
        // active.
        assertEquals("{\"ok\":true,\"url\":\"" + PORTAL + "\",\"urun\":\"Bulut Portal\",\"mod\":\"bulut\"}",
            cagir("aktifSunucu", ""));
        assertEquals("{\"ok\":true,\"liste\":[{\"ad\":\"Bulut Portal\",\"url\":\"" + PORTAL
            + "\",\"urun\":\"Bulut Portal\",\"aktif\":true}]}", cagir("sunucuListesi", ""));
        assertEquals("{\"ok\":true,\"jeton\":\"jeton-1\"}", cagir("bildirimJetonu", ""));
        assertEquals("{\"ok\":true,\"liste\":[]}", cagir("yaziciListesi", ""));
        assertEquals("{\"ok\":true,\"var\":false}", cagir("bluetoothVar", ""));
    }

    @Test
    public void kopruIslemKomutlariVeHatalar() {
        webAc();
        // The quotes inside the message are JSON-escaped, and the toast must show them unescaped.
        assertEquals("{\"ok\":true}", cagir("mesaj", "{\"metin\":\"Merhaba \\\"dünya\\\"\"}"));
        Ortak.isle();
        assertEquals("Merhaba \"dünya\"", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"ok\":true}", cagir("sunucuAyarlari", ""));
        // sunucuAyarlari and bildirimKurulumu each open a dialog, recognised by dlgYenile and
        // kurAyar.
        assertNotNull(Ortak.diyalog().findViewById(R.id.dlgYenile));
        assertEquals("{\"ok\":true}", cagir("bildirimKurulumu", ""));
        assertNotNull(Ortak.diyalog().findViewById(R.id.kurAyar));
        assertEquals("{\"ok\":true}", cagir("kullaniciBilgisi", "{\"id\":7,\"rol\":\"admin\",\"ad\":\"Ali\"}"));
        Ortak.isle();
        assertEquals("7", Ortak.prefs().getString("user_id", ""));
        assertNotNull(shadowOf(a).getNextStartedService());
        assertEquals("{\"ok\":true}", cagir("kullaniciTemizle", ""));
        assertFalse(Ortak.prefs().contains("user_rol"));
        assertNotNull(shadowOf(a).getNextStoppedService());
        assertEquals("{\"ok\":true}", cagir("kagitGenisligi", "{\"mm\":58}"));
        assertEquals(58, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(a, "btPrinter"), "paperMM"));
        // A non-numeric mm value is rejected with an error, and the earlier width of 58 is not
        // asserted again.
        assertEquals("{\"ok\":false,\"hata\":\"mm sayi olmali\"}", cagir("kagitGenisligi", "{\"mm\":\"genis\"}"));
        assertEquals("{\"ok\":false,\"hata\":\"url bos\"}", cagir("sunucuSec", "{}"));
        assertEquals("{\"ok\":false,\"hata\":\"desteklenmiyor: ucur\"}", cagir("ucur", ""));
        // A null command name is caught before dispatch and reported as "ad bos".
        assertEquals("{\"ok\":false,\"hata\":\"ad bos\"}", k.cagir(null, null, null));
        assertEquals("{\"ok\":true}", cagir("fisPaylas", FIS));
        assertEquals(Intent.ACTION_CHOOSER, baslatilan(Intent.ACTION_CHOOSER).getAction());
        assertEquals("{\"ok\":true}", cagir("yaziciSecVeYazdir", FIS));
        assertTrue(Ortak.bekle(() -> YazdirmaGolgesi.uyarlayici != null));
    }

    @Test
    public void kopruAgTaramasi() throws Exception {
        Ortak.yalnizLoopback();
        webAc();
        // With nothing saved there is nothing to scan, so agdaTara fails at once and agdaBul
        // reports it by toast.
        assertEquals("{\"ok\":false,\"hata\":\"ag bulunamadi\"}", k.cagir("agdaTara", "", "i1"));
        assertEquals("{\"ok\":true}", cagir("agdaBul", ""));
        Ortak.isle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ağ bulunamadı"));
        sunucu = new RestoranSunucusu().baslat(4003);
        // Registering the test server gives the scan a local address to work from.
        cagir("sunucuEkle", "{\"url\":\"http://127.0.0.1:4003\"}");
        assertEquals("{\"ok\":false,\"hata\":\"istekId gerekli\"}", cagir("agdaTara", ""));
        // A scan with a request id answers "bekleyin" at once and delivers its result later
        // through JavaScript that calls _sonuc with the same id.
        assertEquals("{\"ok\":true,\"bekleyin\":true,\"istekId\":\"i2\"}", k.cagir("agdaTara", "", "i2"));
        WebView w = a.findViewById(R.id.webView);
        assertTrue(Ortak.bekle(() -> String.valueOf(shadowOf(w).getLastEvaluatedJavascript()).contains("_sonuc(\"i2\"")));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains(
            "{\"ok\":true,\"liste\":[{\"ad\":\"Muhasebe\",\"url\":\"http://127.0.0.1:4003\",\"urun\":\"Muhasebe\"}]}"));
    }

    @Test
    public void kopruYalnizSunucununSayfalarinda() {
        webAc();
        WebView w = a.findViewById(R.id.webView);
        WebViewClient c = shadowOf(w).getWebViewClient();
        // Pages under PORTAL and under a host of the same cloud domain stay in the WebView; a
        // foreign host is handed to an ACTION_VIEW activity instead.
        assertFalse(c.shouldOverrideUrlLoading(w, PORTAL + "masalar"));
        assertFalse(c.shouldOverrideUrlLoading(w, "https://sube1.cl.bulut.example/garson.html"));
        assertTrue(c.shouldOverrideUrlLoading(w, "http://yabanci.example/sayfa"));   // köprüsüz, tarayıcıda
        assertEquals("http://yabanci.example/sayfa", baslatilan(Intent.ACTION_VIEW).getDataString());
    }

    // ─── BluetoothPrinter ───────────────────────────────────────────────

    private static BluetoothDevice cihaz(String adres, String ad) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(adres);
        // The display name is set on the shadow so that findPrinter and the JSON list can use it.
        shadowOf(d).setName(ad);
        return d;
    }

    private static void eslestir(BluetoothDevice... cihazlar) {
        // BLUETOOTH_CONNECT is granted before the bonded devices are read; the LinkedHashSet keeps
        // the pairing order, which the JSON list follows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(cihazlar)));
    }

    @Test
    public void yaziciBulunurVeListelenir() {
        BluetoothPrinter y = new BluetoothPrinter();
        eslestir(cihaz("00:11:22:33:44:55", "Kulaklık"), cihaz("00:11:22:33:44:66", "Mutfak \"POS\" yazıcı"));
        // Both devices appear in the list, but findPrinter chooses the second; when only the
        // headset is paired it returns null and printing fails.
        assertEquals("00:11:22:33:44:66", y.findPrinter());
        assertEquals("[{\"name\":\"Kulaklık\",\"address\":\"00:11:22:33:44:55\"},"
            + "{\"name\":\"Mutfak \\\"POS\\\" yazıcı\",\"address\":\"00:11:22:33:44:66\"}]", y.getPairedPrinters());
        eslestir(cihaz("00:11:22:33:44:55", "Kulaklık"));
        assertNull(y.findPrinter());
        assertEquals("{\"success\":false,\"error\":\"Bluetooth yazici bulunamadi. Eslestirme yapin.\"}", y.printReceipt(FIS));
    }

    // Robolectric'in tek Bluetooth soketini yeniler (bir sonraki bağlantı onu alır); ona yazılanları,
    // yazan kapatana dek arka planda alinan'a toplar.
    private static Thread dinle(ByteArrayOutputStream alinan) throws Exception {
        // Dropping the previous shadow state makes the next connection receive the socket created
        // below, not the one from an earlier print.
        ShadowBluetoothDevice.reset();
        BluetoothSocket soket = cihaz("00:11:22:33:44:77", "MP-B30")
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Thread okuyucu = new Thread(() -> {
            try {
                InputStream in = shadowOf(soket).getOutputStreamSink();
                byte[] b = new byte[4096];
                // Copies until read returns 0 or -1 or throws, which happens once the printer side
                // closes the socket.
                for (int n; (n = in.read(b)) > 0; ) alinan.write(b, 0, n);
            } catch (Exception bitti) { /* yazan kapandı */ }
        });
        okuyucu.start();
        return okuyucu;
    }

    private static byte[] yazdir(int mm) throws Exception {
        eslestir(cihaz("00:11:22:33:44:77", "MP-B30"));
        ByteArrayOutputStream alinan = new ByteArrayOutputStream();
        Thread okuyucu = dinle(alinan);
        BluetoothPrinter y = new BluetoothPrinter();
        // 80 mm and 58 mm produce different raster widths, which fisEscPosOlarakGonderilir checks.
        y.setPaperWidth(mm);
        assertEquals("{\"success\":true}", y.printReceipt(FIS));
        // Disconnecting closes the socket and ends the reader; join waits at most five seconds for
        // it.
        y.disconnect();
        okuyucu.join(5000);
        return alinan.toByteArray();
    }

    @Test
    public void fisEscPosOlarakGonderilir() throws Exception {
        byte[] b = yazdir(80);
        // The stream must open with the two bytes 0x1B 0x40 before any raster block.
        assertEquals(0x1B, b[0]);
        assertEquals(0x40, b[1]);
        int i = 2, satir = 0;
        while (i < b.length && b[i] == 0x1D) {
            assertEquals(0x76, b[i + 1]);
            assertEquals(0x30, b[i + 2]);
            // The row width is little-endian at offsets 4 and 5 of each block and must be 72 bytes
            // for 80 mm.
            assertEquals(72, b[i + 4] | (b[i + 5] & 0xFF) << 8);
            // Block height in rows, little-endian at offsets 6 and 7; each block carries at most
            // 64 rows.
            int bh = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
            assertTrue(bh > 0 && bh <= 64);
            satir += bh;
            // Skips the 8-byte header plus 72 × bh bytes of image data; for example, a 64-row
            // block takes up 8 + 4608 bytes.
            i += 8 + 72 * bh;
        }
        assertTrue(satir > 300);
        // After the blocks, exactly eight bytes remain, and each of them is 0x0A.
        assertEquals(i + 8, b.length);
        for (; i < b.length; i++) assertEquals(0x0A, b[i]);
        byte[] dar = yazdir(58);
        // At 58 mm the first block's width byte (offset 2 + 4) is 48 instead of 72.
        assertEquals(48, dar[6]);
    }

    @Test
    public void fisIstenenYaziciyaGider() throws Exception {
        eslestir(cihaz("00:11:22:33:44:77", "MP-B30"), cihaz("00:11:22:33:44:88", "POS Bar"));
        BluetoothPrinter y = new BluetoothPrinter();
        dinle(new ByteArrayOutputStream());
        // The first print goes to the MP-B30 address and leaves that connection open.
        assertEquals("{\"success\":true}", y.printReceipt(FIS.replace("{\"masa", "{\"printer_address\":\"00:11:22:33:44:77\",\"masa")));
        ByteArrayOutputStream bar = new ByteArrayOutputStream();
        Thread okuyucu = dinle(bar);                            // ilk bağlantı açıkken başka yazıcı istenir
        assertEquals("{\"success\":true}", y.printReceipt(FIS.replace("{\"masa", "{\"printer_address\":\"00:11:22:33:44:88\",\"masa")));
        y.disconnect();
        okuyucu.join(5000);
        // The second receipt is read from the newly created socket, so at least 1000 bytes there
        // prove the printer switched connections.
        assertTrue(bar.size() > 1000);                          // yeni bağlantıdan gitti
    }

    private static int koyuPiksel(Bitmap b) {
        int koyu = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            // Masking with 0xFF takes the blue byte of the ARGB value; below 128 counts as dark.
            for (int x = 0; x < b.getWidth(); x++) if ((b.getPixel(x, y) & 0xFF) < 128) koyu++;
        }
        return koyu;
    }

    @Test
    public void fisResmiYaziIcerir() {
        String yol = new BluetoothPrinter().createReceiptImage(RuntimeEnvironment.getApplication(), FIS);
        // The image is written as a file under receipts/fis_ and its path is returned.
        assertTrue(yol.contains("/receipts/fis_"));
        Bitmap bmp = BitmapFactory.decodeFile(yol);
        assertEquals(720, bmp.getWidth());
        assertTrue(koyuPiksel(bmp) > 5000);
        // JSON that is not a receipt object gives null instead of a path.
        assertNull(new BluetoothPrinter().createReceiptImage(RuntimeEnvironment.getApplication(), "[]"));
    }
}
