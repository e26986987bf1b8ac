/*
 * Drives the app's single screen. It takes a server address from preferences and checks a local
 * one with a GET to /api/health. It then either loads that server's web interface in a WebView or
 * shows a setup layout that can carry a warning and a retry button. Every opened address is kept
 * in a newline-separated "name|url" list next to the server_url, son_mod, last_ip, last_port,
 * vpn_ip and vpn_port keys. A LAN scanner builds /24 prefixes from the phone's interfaces and
 * saved addresses, probes ports 4001-4003 on a thread pool and reports through TaramaDinleyici.
 * Pages receive an object named Android whose cagir method sends named commands to kopruIsle,
 * which returns JSON or answers later through kopruSonuc.
 */
package com.example.sirrusgarson;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sunucu adresini yöneten ve web arayüzünü WebView içinde açan ana ekran.
 * Yerel sunucu ya da bulut adresiyle çalışır; kayıtlı adresleri tutar.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate and disconnected in onDestroy. The bridge uses it to set the paper width
     * and to render receipt data into an image file whose path it returns.
     */
    private BluetoothPrinter btPrinter;
    /**
     * The one preferences file that holds every address, mode, user and token key. It is assigned
     * in onCreate before any other method reads it, and every helper that touches settings goes
     * through it.
     */
    private SharedPreferences prefs;
    /**
     * Replaced on each showWeb call, which destroys the previous instance after the new layout is
     * in place. It is null until the first web load, so every caller checks it before use.
     */
    private WebView webView;

    // Web sayfasına bildirilen köprü protokol sürümü.
    private static final String KOPRU_SURUM = "1";
    // Köprünün desteklediği komutlar ("yetenekler" komutuyla bildirilir).
    private static final String[] KOPRU_YETENEKLER = {
        "surum","yetenekler","mesaj","sunucuAyarlari","aktifSunucu","sunucuListesi",
        "sunucuSec","sunucuEkle","sunucuSil","agdaBul","agdaTara","bildirimJetonu",
        "bildirimKurulumu","kullaniciBilgisi","kullaniciTemizle","kagitGenisligi",
        "yaziciListesi","bluetoothVar","fisPaylas","yaziciSecVeYazdir"
    };
    /**
     * Written to server_url when the cloud mode is picked. bulutAdresiMi classes it as cloud
     * because of its https scheme, so it is opened directly without the local health check.
     */
    private static final String PORTAL_URL = "https://patron.bulut.example/giris/";

    // Ağ taramasında denenen portlar.
    private static final int TARAMA_PORTLARI[] = {4001, 4002, 4003}; // Restoran, Market, Muhasebe

    // Açılışta yerel sunucuya bağlanmadan önceki hızlı sağlık testinin süresi.
    private static final int ACILIS_TEST_MS = 1200;

    // Yüklemeye üst sınır. Bağlantı açılıyor ama yanıt yavaşsa uygulama bekleme
    // ekranında takılı kalmasın; bu sürede sayfa açılmazsa ayarlara düşer.
    private static final int YUKLEME_ZAMAN_ASIMI_MS = 15000;
    /**
     * Holds the pending timeout Runnable so zamanAsimiIptal can remove exactly that callback from
     * anaEl. It is set back to null both when the Runnable runs and when it is cancelled.
     */
    private Runnable yuklemeZamanAsimi = null;
    /**
     * Set to true by onPageFinished and reset to false by zamanAsimiKur for each new load. The
     * timeout Runnable returns at once when it is true.
     */
    private boolean sayfaYuklendi = false;
    // Zaman aşımı ve sayfa hatası ayar ekranına geçişi iki kez tetiklemesin; bir kez işlensin.
    private boolean ayarEkraninaAlindi = false;

    // Web görünümü açık mı (geri tuşu davranışı için).
    private boolean webAcik = false;

    // Bildirimden gelen hedef sayfa; web açılınca yüklenir.
    private String pendingHedef = null;
    /**
     * Button sizes in dp. Buttons are 60 dp tall, with 16 dp above the first button of the setup
     * column and 10 dp above each later one. tuslariEsitle and agdaBulSatiri apply these values.
     */
    private static final int TUS_BOY = 60, TUS_UST = 16, TUS_ARA = 10;

    // Sunucu listesinin tercih anahtarı.
    private static final String ANAHTAR_LISTE = "sunucular";

    /**
     * The order of steps matters here. prefs must exist before the list migration and the
     * server_url read. The migration runs before the first screen so the old last_ip and
     * server_url values are already list rows when a scan or the bridge reads the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        btPrinter = new BluetoothPrinter();
        // All saved state is read from this private file name, so a different name would start the
        // app from empty settings.
        prefs = getSharedPreferences("sirrus", MODE_PRIVATE);
        // Android 13+: bildirim izni çalışma anında istenir.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                // The permission is given as a plain string and the request sits behind the API 33
                // check, where runtime notification permission exists. 1002 is only the request
                // code, and any exception is swallowed so startup goes on.
                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002);
                }
            } catch (Exception ignore) {}
        }
        // Bildirimden açıldıysa gidilecek sayfa.
        if (getIntent() != null) {
            // Two extra keys are accepted, "hedef" first and then "sayfa". The value waits in
            // pendingHedef until showWeb loads it on a local server.
            pendingHedef = getIntent().getStringExtra("hedef");
            if (pendingHedef == null || pendingHedef.isEmpty()) {
                pendingHedef = getIntent().getStringExtra("sayfa");
            }
        }
        try {
            // Back presses sent through the dispatcher go to geriTusu. onBackPressed below calls
            // the same method, so both routes behave alike.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    geriTusu();
                }
            });
        } catch (Exception ignore) {}
        sunucuListesiGocu();
        // An empty server_url means nothing has been chosen yet, so the setup screen opens.
        // Otherwise acilistaBaglan either opens a cloud address directly or health-checks a local
        // one first.
        String url = prefs.getString("server_url", "");
        if (url.isEmpty()) {
            showSetup();
        } else {
            acilistaBaglan(url);
        }
        // Both calls can handle missing state. The service starts only once a user id and an
        // address are stored. The token is fetched asynchronously and pushed into the page
        // whenever it arrives.
        bildirimServisiniBaslat();
        fcmTokenHazirla();
    }

    // ─── Saf yardımcılar ────────────────────────────────────────────────
    // Bulut adresini yerel adresten ayırt eder.
    private static boolean bulutAdresiMi(String url) {
        if (url == null) return false;
        return url.startsWith("https://") || url.contains("bulut.example");
    }

    // IP boşken ya da "192.168.0." gibi tam değilken geçersiz bir adres üretmemek için
    // tam geçerli bir IP yoksa yerel adres üretme.
    private static String yerelUrlYap(String ip, String port) {
        if (ip == null) return null;
        String temiz = ip.trim();
        if (temiz.isEmpty() || temiz.endsWith(".")) return null; // boş ya da "192.168.0." gibi tam değil
        String p = port == null ? "" : port.trim();
        if (p.isEmpty()) p = "4001";
        return "http://" + temiz + ":" + p;
    }

    // Yeni yerel adres, aktif adres boşsa ya da bulut değilse server_url'ye yazılır.
    private static boolean yerelAdresYazilsinMi(String mevcutServerUrl, String yeniYerelUrl) {
        // This rule keeps a local save from overwriting an active cloud address. (cloud, local)
        // gives false, ("", local) gives true, (local, local) gives true, and (anything, null or
        // "") gives false.
        if (yeniYerelUrl == null || yeniYerelUrl.isEmpty()) return false;
        if (mevcutServerUrl == null || mevcutServerUrl.isEmpty()) return true;
        return !bulutAdresiMi(mevcutServerUrl);
    }

    private static String temizle(String s) {
        // Removes the list format's separators, '|' and line breaks, so any value fits in one
        // "name|url" row. Null becomes the empty string, which callers treat as "no value".
        if (s == null) return "";
        return s.replace("|", " ").replace("\n", " ").replace("\r", " ").trim();
    }

    // Adresten host ve port ayıklar ("http://1.2.3.4:4001").
    // Port yoksa ya da sayısal değilse null döner.
    private static String[] ipPortAyir(String url) {
        if (url == null) return null;
        String k = url;
        int i = k.indexOf("://");            // şemayı at
        if (i >= 0) k = k.substring(i + 3);
        int e = k.indexOf('/');             // yoldan kes
        if (e >= 0) k = k.substring(0, e);
        int j = k.lastIndexOf(':');         // son ':' = host:port sınırı
        if (j <= 0 || j == k.length() - 1) return null;
        String ip = k.substring(0, j);
        String port = k.substring(j + 1);
        // Only ASCII digits pass, so "80a" returns null. Length is not checked, so any digit run
        // is returned as the port text.
        for (int x = 0; x < port.length(); x++) {
            if (port.charAt(x) < '0' || port.charAt(x) > '9') return null; // sayısal değil
        }
        return new String[]{ip, port};
    }

    // Adresten insanca ürün adı üretir (bulut alan adı ya da porta göre).
    private static String urunAdi(String url) {
        if (url == null || url.isEmpty()) return "Sunucu";
        if (url.contains("patron.bulut.example")) return "Bulut Portal";
        if (url.contains(".cl.bulut.example")) return "Bulut Şube";
        String[] pr = ipPortAyir(url);
        String p = pr == null ? "" : pr[1];
        if ("4001".equals(p)) return "Restoran";
        if ("4002".equals(p)) return "Market";
        if ("4003".equals(p)) return "Muhasebe";
        return "Sunucu";
    }

    // ─── Sunucu listesi (isimli adresler) ───────────────────────────────
    // Biçim: "Ad|url" satırları, satır sonuyla ayrılır; aynı url iki kez tutulmaz.
    // Geçerli (ad|url) satırlarını döndürür.
    private static String[] listeSatirlari(String kayit) {
        // Counts the qualifying rows first so the array has exactly that size, then fills it. A
        // row qualifies only if its first '|' comes after at least one character, so rows like
        // "|url" and rows with no separator are dropped.
        if (kayit == null || kayit.trim().isEmpty()) return new String[0];
        String[] ham = kayit.split("\n");
        int n = 0;
        for (String s : ham) if (s != null && s.indexOf('|') > 0) n++;
        String[] c = new String[n];
        int i = 0;
        for (String s : ham) if (s != null && s.indexOf('|') > 0) c[i++] = s;
        return c;
    }

    /**
     * Both helpers split at the first '|'. A name therefore cannot contain '|' while a URL could,
     * and temizle keeps both free of it when rows are written.
     */
    private static String satirAd(String satir)  { if (satir == null) return ""; int i = satir.indexOf('|'); return i >= 0 ? satir.substring(0, i) : ""; }
    private static String satirUrl(String satir) { if (satir == null) return ""; int i = satir.indexOf('|'); return i >= 0 ? satir.substring(i + 1) : ""; }

    // Listeye (baştan, en güncel üstte) ekler; aynı url varsa eskiyi silip başa koyar.
    // ad boşsa urunAdi ile üretilir.
    private static String listeyeEkle(String kayit, String url, String ad) {
        // Example: list "A|u1\nB|u2", url u2 and an empty name give "<urunAdi(u2)>|u2\nA|u1", with
        // the new row on top. A URL that is empty after cleaning leaves the list as it was, with
        // null turned into "".
        String u = temizle(url);
        if (u.isEmpty()) return kayit == null ? "" : kayit;
        String a = temizle(ad);
        if (a.isEmpty()) a = urunAdi(u);
        StringBuilder sb = new StringBuilder(a).append('|').append(u);
        // Aynı url olanları atlayarak geri kalanları ekle (en yeni başta kalsın).
        for (String s : listeSatirlari(kayit)) {
            if (!satirUrl(s).equals(u)) sb.append('\n').append(s);
        }
        return sb.toString();
    }

    // Verilen url'yi listeden siler.
    private static String listedenSil(String kayit, String url) {
        // Rebuilds the text from the valid rows whose URL differs. Rows that listeSatirlari
        // rejects also disappear here. Removing the last row gives "", which every reader treats
        // as an empty list.
        String u = temizle(url);
        StringBuilder sb = new StringBuilder();
        for (String s : listeSatirlari(kayit)) {
            if (!satirUrl(s).equals(u)) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(s);
            }
        }
        return sb.toString();
    }

    // Geriye dönük göç: liste boşsa son yerel giriş (last_ip/last_port) ve aktif
    // server_url'den oluşturulur; liste doluysa aynen döner.
    private static String listeGocu(String kayit, String serverUrl, String lastIp, String lastPort) {
        // The local address is added first and server_url second. Because listeyeEkle prepends,
        // server_url ends up on top, and when both are the same URL only one row is left.
        String c = (kayit == null || kayit.trim().isEmpty()) ? "" : kayit;
        // Mevcut liste varsa dokunma.
        if (!c.isEmpty()) return c;
        String yerel = yerelUrlYap(lastIp, lastPort);
        if (yerel != null) c = listeyeEkle(c, yerel, null);
        if (serverUrl != null && !serverUrl.isEmpty()) c = listeyeEkle(c, serverUrl, null);
        return c;
    }

    // ─── Ağ / IP alma ───────────────────────────────────────────────────
    // Telefon kendi IP'sini NetworkInterface'ten alır; görünür tüm IPv4 arayüzleri toplanır.
    // Dönüş: her satır {arayüzAdı, ip}. Loopback ve IPv6 elenir.
    private static String[][] arayuzCiftleri() {
        // Only interfaces that report up and non-loopback are read. An interface that throws on
        // those checks is skipped, and the walk moves on to the next one.
        ArrayList<String[]> l = new ArrayList<String[]>();
        try {
            Enumeration<NetworkInterface> ag = NetworkInterface.getNetworkInterfaces();
            while (ag != null && ag.hasMoreElements()) {
                NetworkInterface n = ag.nextElement();
                try {
                    if (!n.isUp() || n.isLoopback()) continue;
                } catch (Exception e) { continue; }
                String ad = n.getName();
                Enumeration<InetAddress> adresler = n.getInetAddresses();
                while (adresler.hasMoreElements()) {
                    InetAddress adres = adresler.nextElement();
                    if (adres == null || adres.isLoopbackAddress()) continue;
                    if (!(adres instanceof Inet4Address)) continue; // yalnız IPv4
                    String ip = adres.getHostAddress();
                    if (ip == null || ip.length() == 0) continue;
                    l.add(new String[]{ ad == null ? "" : ad, ip });
                }
            }
        } catch (Exception e) { /* izin yok/erişilemedi → boş */ }
        // The result can be empty, for example with no active network or when enumeration throws.
        // Callers treat an empty array as "no local network".
        return l.toArray(new String[0][]);
    }

    // Özel (RFC1918) ağ adresi mi? Değilse false.
    private static boolean ozelAgMi(String ip) {
        if (ip == null) return false;
        if (ip.startsWith("192.168.")) return true;
        if (ip.startsWith("10.")) return true;
        if (ip.startsWith("172.")) {
            try {
                String[] p = ip.split("\\.");
                if (p.length < 2) return false;
                int n = Integer.parseInt(p[1]);
                return n >= 16 && n <= 31;
            } catch (Exception e) { return false; }
        }
        return false;
    }

    // Arayüz öncelik puanı (büyük = daha olasılıklı). Mobil data, VPN, sanal arayüzler düşük.
    private static int arayuzPuani(String ad, String ip) {
        String a = ad == null ? "" : ad.toLowerCase(Locale.ROOT);
        int p = 10;                                  // bilinmeyen varsayılan
        if (a.startsWith("wlan") || a.startsWith("wifi") || a.startsWith("ap")) p = 100;
        else if (a.startsWith("eth")) p = 80;
        else if (a.startsWith("swlan") || a.startsWith("p2p")) p = 40;   // hotspot/Wi-Fi direct
        else if (a.startsWith("rndis") || a.startsWith("usb")) p = 30;   // tethering
        else if (a.startsWith("rmnet") || a.startsWith("ccmni") || a.startsWith("pdp")
              || a.startsWith("ppp") || a.startsWith("clat")) p = -100;  // mobil veri
        else if (a.startsWith("tun") || a.startsWith("tap") || a.startsWith("ipsec") || a.startsWith("wg")) p = -80; // VPN
        else if (a.startsWith("dummy") || a.startsWith("sit")) p = -120; // sanal
        if (ozelAgMi(ip)) p += 50;     // yerel ağ bonusu
        return p;
    }

    // IP/URL'den /24 ön eki çıkarır ("10.55.31.x" → "10.55.31."). Geçersizse null.
    private static String onEkAl(String ipYaUrl) {
        String s = temizle(ipYaUrl);
        if (s.isEmpty()) return null;
        int i = s.indexOf("://");          // şemayı at
        if (i >= 0) s = s.substring(i + 3);
        i = s.indexOf('/');               // yolu at
        if (i >= 0) s = s.substring(0, i);
        i = s.indexOf(':');               // portu at
        if (i >= 0) s = s.substring(0, i);
        String[] p = s.split("\\.");
        if (p.length != 4) return null;   // IPv4 değil
        for (int k = 0; k < 4; k++) {
            int d;
            try { d = Integer.parseInt(p[k]); } catch (Exception e) { return null; }
            if (d < 0 || d > 255) return null;
        }
        return p[0] + "." + p[1] + "." + p[2] + ".";
    }

    /**
     * Keeps the first-seen order, so sources added earlier stay ahead and later duplicates are
     * ignored. A null from onEkAl is skipped quietly.
     */
    private static void onEkEkle(ArrayList<String> l, String onEk) {
        if (onEk == null || onEk.isEmpty()) return;
        if (!l.contains(onEk)) l.add(onEk);
    }

    // Taranacak öncelikli ön ek listesi: önce telefonun arayüzleri puan sırasıyla,
    // sonra aktif sunucu, kayıtlı sunucular ve son yerel IP'nin ağları. Tekrarlar atlanır;
    // enFazla > 0 ise en fazla o kadar ön ek döndürür.
    private static String[] onEkListesi(String[][] arayuzler, String kayit, String serverUrl,
                                        String sonIp, int enFazla) {
        // Each selection-sort pass swaps the best remaining entry into position i. A tie never
        // replaces the current best because the comparison is strictly greater. Scores are
        // recomputed on every comparison, which is cheap for the few interfaces a phone has.
        ArrayList<String> sonuc = new ArrayList<String>();
        // Arayüzleri oku ve puana göre büyükten küçüğe sırala (seçmeli sıralama).
        ArrayList<String[]> a = new ArrayList<String[]>();
        if (arayuzler != null) for (int i = 0; i < arayuzler.length; i++) {
            if (arayuzler[i] == null || arayuzler[i].length < 2) continue;
            a.add(arayuzler[i]);
        }
        for (int i = 0; i < a.size(); i++) {
            int enIyi = i;
            for (int j = i + 1; j < a.size(); j++)
                if (arayuzPuani(a.get(j)[0], a.get(j)[1])
                        > arayuzPuani(a.get(enIyi)[0], a.get(enIyi)[1])) enIyi = j;
            String[] t = a.get(i); a.set(i, a.get(enIyi)); a.set(enIyi, t);
        }
        // 1) Telefonun arayüzleri (puan sırasıyla)
        for (int i = 0; i < a.size(); i++) onEkEkle(sonuc, onEkAl(a.get(i)[1]));
        // 2) Kayıtlı/seçili sunucu ağları
        onEkEkle(sonuc, onEkAl(serverUrl));
        for (String s : listeSatirlari(kayit)) onEkEkle(sonuc, onEkAl(satirUrl(s)));
        // 3) Bilinen son yerel ağ
        onEkEkle(sonuc, onEkAl(sonIp));
        while (enFazla > 0 && sonuc.size() > enFazla) sonuc.remove(sonuc.size() - 1);
        return sonuc.toArray(new String[0]);
    }

    /**
     * The order is the active address, then the last local entry, then the list rows, with no
     * duplicates and no cloud addresses. agdaBulGoster health-checks these directly before any
     * subnet sweep starts.
     */
    private String[] bilinenAdresler() {
        ArrayList<String> l = new ArrayList<String>();
        try {
            // Aktif adres, son yerel giriş ve kayıtlı liste; bulut adresleri atlanır.
            String aktif = temizle(prefs.getString("server_url", ""));
            if (!aktif.isEmpty() && !bulutAdresiMi(aktif)) l.add(aktif);
            String yazili = yerelUrlYap(prefs.getString("last_ip", ""), prefs.getString("last_port", ""));
            if (yazili != null && !l.contains(yazili)) l.add(yazili);
            for (String s : listeSatirlari(sunucuListesiOku())) {
                String u = satirUrl(s);
                if (u != null && !u.isEmpty() && !bulutAdresiMi(u) && !l.contains(u)) l.add(u);
            }
        } catch (Exception e) { /* prefs erişilemezse o ana kadar toplananlar döner */ }
        return l.toArray(new String[0]);
    }

    // Tek (en olası) yerel /24 öneki.
    private static String yerelOnEk() {
        // Only the interfaces are considered here, because the saved sources are passed as empty
        // strings. The limit of 1 keeps the top-scoring network's prefix, or null if no interface
        // gives a valid IPv4 prefix.
        String[] l = onEkListesi(arayuzCiftleri(), "", "", "", 1);
        return l.length > 0 ? l[0] : null;
    }

    // Taramada kullanılacak öncelikli ön ek listesi: en fazla 3 ön ek.
    private String[] taramaOnEkleri() {
        // A limit of 3 caps a sweep at 3 × 254 = 762 hosts, each probed on all three scan ports.
        // If reading preferences fails, the fallback uses only the best interface prefix.
        try {
            return onEkListesi(arayuzCiftleri(), sunucuListesiOku(),
                prefs.getString("server_url", ""), prefs.getString("last_ip", ""), 3);
        } catch (Exception e) { // hiçbir koşulda çökme
            String t = yerelOnEk();
            return t == null ? new String[0] : new String[]{ t };
        }
    }

    // Önce bilinen yerel adresleri dener; bulunanları bulundu ile bildirir.
    private static void bilinenleriDene(final String[] urller, final int zamanAsimiMs,
                                        final AtomicBoolean iptal,
                                        final TaramaDinleyici d) {
        // Uses one task per URL on at most 8 threads. The call blocks its caller until every task
        // ends or iptal becomes true, checking every 200 ms.
        if (urller == null || urller.length == 0) return;
        ExecutorService havuz =
            Executors.newFixedThreadPool(Math.min(8, urller.length));
        try {
            for (final String url : urller) {
                havuz.execute(new Runnable() { public void run() {
                    try {
                        if (iptal.get() || url == null || url.isEmpty()) return;
                        // bulundu can be called from several pool threads at once, so the listener
                        // must handle concurrent calls.
                        if (testConnHizli(url, zamanAsimiMs)) d.bulundu(url, urunAdi(url));
                    } catch (Exception e) { /* tek adres hatası taramayı düşürmez */ }
                } });
            }
        } catch (Exception e) { /* havuza iş verilemezse sessizce atla */ }
        // shutdown lets tasks already queued run to the end. The loop below waits in 200 ms steps
        // and calls shutdownNow once iptal is set, which drops queued tasks and interrupts running
        // ones.
        havuz.shutdown();
        try {
            while (!havuz.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                if (iptal.get()) { havuz.shutdownNow(); break; }
            }
        } catch (Exception e) { try { havuz.shutdownNow(); } catch (Exception ig) {} }
    }

    // Tarama sonucu bildirimi. Çağrılar havuz iş parçacığından gelir.
    public interface TaramaDinleyici {
        void bulundu(String url, String urun);   // bulunan tam adres + insanca ürün adı
        void ilerleme(int yapilan, int toplam);  // 0..toplam
        /**
         * agiTara calls this exactly once, with the number of host-port pairs that passed the
         * health check, including the early return of 0 when there is nothing to scan.
         * bilinenleriDene does not call it.
         */
        void bitti(int bulunanSayisi);
    }

    // Önek listesindeki her ağda 1..254 adreslerinin portlarını TCP ile yoklar; bağlantı
    // açılan ve sağlık testinden geçen adresler bulunur. iptal ile durdurulabilir; her iş
    // kendi içinde korunur.
    private static void agiTara(final String[] onEkler, final int[] portlar, final int isSayisi,
                                final int tcpZamanAsimiMs, final AtomicBoolean iptal,
                                final TaramaDinleyici d) {
        // Missing prefixes or ports still end with bitti(0), so a listener that waits for bitti
        // gets an answer on this path too.
        if (onEkler == null || onEkler.length == 0 || portlar == null || portlar.length == 0) {
            d.bitti(0); return;
        }
        // Progress counts hosts, not host-port pairs. Three prefixes give 762 steps whatever the
        // number of ports.
        final int toplam = onEkler.length * 254;          // ilerleme yüzdesi tüm ağlar üzerinden
        final AtomicInteger yapilan = new AtomicInteger(0);
        final AtomicInteger bulunan = new AtomicInteger(0);
        // A fixed pool of isSayisi threads; agdaBulGoster passes 32 for the fast pass and 16 for
        // the slow one. Tasks are queued prefix by prefix, so the highest-priority network's hosts
        // are generally picked up first.
        ExecutorService havuz = Executors.newFixedThreadPool(isSayisi);
        try {
            for (final String onEk : onEkler) {           // önceliğe göre sıraya girer
                if (onEk == null || onEk.isEmpty()) continue;
                for (int i = 1; i <= 254; i++) {
                    final String ip = onEk + i;
                    havuz.execute(new Runnable() { public void run() {
                        try {
                            // One task tries every port of a host in turn. A host can produce
                            // several finds, one for each open port that passes the health check.
                            for (int p : portlar) {
                                if (iptal.get()) break;
                                boolean acik = false;
                                Socket s = null;
                                try {
                                    s = new Socket();
                                    // The TCP connect, with its own timeout, is the cheap first
                                    // filter. The socket is closed in finally whether or not it
                                    // connected, and only an open port goes on to the slower HTTP
                                    // check.
                                    s.connect(new InetSocketAddress(ip, p), tcpZamanAsimiMs);
                                    acik = true;
                                } catch (Exception e) { acik = false; }
                                finally { if (s != null) try { s.close(); } catch (Exception ig) {} }
                                if (!acik || iptal.get()) continue;
                                String url = "http://" + ip + ":" + p;
                                // Port açık; yalnız sağlık testinden geçen adres bildirilir.
                                if (testConnHizli(url, 1500)) {
                                    bulunan.incrementAndGet();
                                    d.bulundu(url, urunAdi(url));
                                }
                            }
                        } catch (Exception e) { /* tek ip hatası taramayı durdurmasın */ }
                        finally {
                            // Counted in finally so each host advances the progress even when it
                            // throws. Reporting only every 6th host and the last one limits UI
                            // posts: 762 hosts give 127 calls, the last being 762/762.
                            int y = yapilan.incrementAndGet();
                            if (y % 6 == 0 || y == toplam) d.ilerleme(y, toplam);
                        }
                    } });
                }
            }
        } catch (Exception e) { /* havuza iş verilemezse mevcutlar yine de biter */ }
        // Blocks the calling thread until all hosts are done or iptal is set. bitti is then called
        // in both cases, with the success count gathered so far.
        havuz.shutdown();
        try {
            while (!havuz.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                if (iptal.get()) { havuz.shutdownNow(); break; }
            }
        } catch (Exception e) { try { havuz.shutdownNow(); } catch (Exception ig) {} }
        d.bitti(bulunan.get());
    }

    // Tek önekli sarmalayıcı.
    private static void agiTara(final String onEk, final int[] portlar, final int isSayisi,
                                final int tcpZamanAsimiMs, final AtomicBoolean iptal,
                                final TaramaDinleyici d) {
        // A null prefix becomes an empty array, which ends at once with bitti(0).
        agiTara(onEk == null ? new String[0] : new String[]{ onEk }, portlar, isSayisi, tcpZamanAsimiMs, iptal, d);
    }

    // JS/JSON dizgisi için kaçış: ters bölü, tırnak ve kontrol karakterleri.
    static String jsKacir(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"':  sb.append("\\\""); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '\t': sb.append("\\t");  break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    // {"anahtar":"değer",...} — ("anahtar","değer",...) ikilileri. Değer "true"/"false"/"null" ise ya da
    // '{' veya '[' ile başlıyorsa olduğu gibi gömülür (iç içe JSON); aksi hâlde tırnakla (kaçışlı).
    private static String jsonNesne(String... ikili) {
        // Example: ("ok","true","hata","x\"y") gives {"ok":true,"hata":"x\"y"}. Any string value
        // that is exactly "true", "false" or "null", or that starts with '{' or '[', is embedded
        // raw; this is how lists and flags are passed in. A null value becomes "", and a trailing
        // key without a value is dropped by the loop bound.
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < ikili.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(jsKacir(ikili[i])).append("\":");
            String d = ikili[i + 1];
            boolean ham = "true".equals(d) || "false".equals(d) || "null".equals(d)
                || (d != null && d.length() > 0 && (d.charAt(0) == '{' || d.charAt(0) == '['));
            if (ham) sb.append(d);
            else sb.append('"').append(jsKacir(d)).append('"');
        }
        return sb.append('}').toString();
    }

    // ["a","b"] — dizgi dizisini JSON dizisine çevirir.
    private static String jsonDizi(String[] ogeler) {
        // A null array gives [] and null elements become "". Every element is written as a string,
        // even one that looks like a number.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; ogeler != null && i < ogeler.length; i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(jsKacir(ogeler[i])).append('"');
        }
        return sb.append(']').toString();
    }

    private static String jsonHata(String neden) {
        // Example: jsonHata("url bos") gives {"ok":false,"hata":"url bos"}. Null is turned into an
        // empty reason.
        return jsonNesne("ok", "false", "hata", neden == null ? "" : neden);
    }

    // İstek paketinden tek bir alanın düz değerini çıkarır. Tam bir JSON ayrıştırıcısı değil —
    // tek seviye düz paketlerde kullanılır. Kaçışlı tırnağı doğru aşar.
    private static String jsonDegeri(String json, String anahtar) {
        if (json == null || anahtar == null) return "";
        String ara = "\"" + anahtar + "\"";
        int i = json.indexOf(ara);
        if (i < 0) return "";
        i = json.indexOf(':', i + ara.length());
        if (i < 0) return "";
        i++;
        while (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == '\t' || json.charAt(i) == '\n' || json.charAt(i) == '\r')) i++;
        if (i >= json.length()) return "";
        if (json.charAt(i) == '"') {
            StringBuilder sb = new StringBuilder();
            i++;
            while (i < json.length()) {
                char c = json.charAt(i);
                // \n, \r and \t are decoded. Any other escaped character, such as \" or \\, is
                // copied as that character. A string without a closing quote returns what was read
                // up to the end.
                if (c == '\\' && i + 1 < json.length()) {
                    char n = json.charAt(i + 1);
                    i += 2;
                    if (n == 'n') sb.append('\n');
                    else if (n == 'r') sb.append('\r');
                    else if (n == 't') sb.append('\t');
                    else if (n == 'u') {
                        if (i + 4 <= json.length()) {
                            try { sb.append((char) Integer.parseInt(json.substring(i, i + 4), 16)); } catch (Exception e) {}
                            i += 4;
                        }
                    } else sb.append(n);
                    continue;
                }
                if (c == '"') break;
                sb.append(c);
                i++;
            }
            return sb.toString();
        }
        // An unquoted value such as a number, true or null ends at the first comma, closing
        // bracket or whitespace. An empty value gives "".
        int son = i;
        while (son < json.length()) {
            char c = json.charAt(son);
            if (c == ',' || c == '}' || c == ']' || c == ' ' || c == '\n' || c == '\r' || c == '\t') break;
            son++;
        }
        return json.substring(i, son).trim();
    }

    /**
     * Runs the 1200 ms check on a new thread while the wait screen shows. The result is applied on
     * the UI thread only if the activity is still alive. On failure server_url stays as it was,
     * and the setup screen receives the URL as its retry target.
     */
    private void acilistaBaglan(String url) {
        // Bulut adresi doğrudan açılır; yerel adres önce hızlı sağlık testinden geçer.
        if (bulutAdresiMi(url)) { showWeb(url); return; }
        showBekleme("Sunucuya bağlanılıyor…");
        // Ulaşılamazsa adres silinmeden kurtarma ekranı gösterilir.
        new Thread(() -> {
            boolean ok = testConnHizli(url, ACILIS_TEST_MS);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (ok) {
                    showWeb(url);
                } else {
                    showSetup("Sunucuya ulaşılamadı:  " + url
                        + "\nBilgisayar açık mı, telefon aynı Wi-Fi'de mi?\nAdresiniz silinmedi.", url);
                }
            });
        }).start();
    }

    // Açılış sırasında gösterilen minimal bekleme ekranı (kodla kurulur).
    private void showBekleme(String mesaj) {
        // Marks the web as closed, so a back press on this screen closes the app through geriTusu.
        // Any failure building the views leaves the previous screen in place.
        try {
            LinearLayout kok = new LinearLayout(this);
            kok.setOrientation(LinearLayout.VERTICAL);
            kok.setGravity(Gravity.CENTER);
            kok.setBackgroundColor(0xFFF5F3EF);
            kok.addView(new ProgressBar(this));
            TextView t = new TextView(this);
            t.setText(mesaj);
            t.setTextColor(0xFF8C8599);
            t.setTextSize(13f);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(24), dp(14), dp(24), 0);
            kok.addView(t);
            webAcik = false;
            setContentView(kok);
        } catch (Exception e) { /* ekran kurulamazsa sessizce geç */ }
    }

    /**
     * Example: 24 dp at density 2.75 gives 66 px. The ×2 fallback is used only if the display
     * metrics can't be read.
     */
    private int dp(int deger) {
        try { return Math.round(deger * getResources().getDisplayMetrics().density); }
        catch (Exception e) { return deger * 2; }
    }

    // Yüklemeye üst sınır kur (bkz. YUKLEME_ZAMAN_ASIMI_MS). Sayfa biterse ya da hata
    // düşerse iptal edilir; bitmezse kullanıcıyı ayarlara alır.
    private void zamanAsimiKur(final String adres) {
        // Cancels any earlier timer first so only one is ever pending, and resets sayfaYuklendi
        // for the new load. The Runnable is posted on anaEl, so its checks and the showSetup call
        // run on the UI thread.
        zamanAsimiIptal();
        sayfaYuklendi = false;
        yuklemeZamanAsimi = new Runnable() {
            public void run() {
                yuklemeZamanAsimi = null;
                if (sayfaYuklendi || ayarEkraninaAlindi) return;      // yüklendi / zaten ayarlara alındı
                if (isFinishing() || isDestroyed()) return;          // ekran gitti
                try {
                    // A page already at 60% or more is left to finish on its own, and no new timer
                    // is set for it.
                    if (webView != null && webView.getProgress() >= 60) return; // neredeyse bitti
                } catch (Exception ig) {}
                // Sayfa bitmiyor → ayarlara (tekrar dene tuşuyla) geç
                ayarEkraninaAlindi = true;
                try { if (webView != null) webView.stopLoading(); } catch (Exception ig) {}
                showSetup("Sunucu yanıt vermedi:  " + adres
                    + "\nAdresiniz duruyor — 'Tekrar Dene' ile yeniden bağlanın.", adres);
            }
        };
        // anaEl is declared further down the class, but field initializers run during
        // construction, before onCreate, so it exists whenever this method runs.
        anaEl.postDelayed(yuklemeZamanAsimi, YUKLEME_ZAMAN_ASIMI_MS);
    }

    private void zamanAsimiIptal() {
        // Can be called any number of times. With nothing pending it only clears the field.
        try { if (yuklemeZamanAsimi != null) anaEl.removeCallbacks(yuklemeZamanAsimi); } catch (Exception e) {}
        yuklemeZamanAsimi = null;
    }

    // Kurtarma ekranındaki "Tekrar Dene": adresi hızlı test eder; ulaşılırsa kaydedip web'i açar.
    private void tekrarDene(String url, final TextView durum) {
        // On success server_url and the local mode are written before showWeb, so a restart
        // reconnects to the same address. On failure only the status text changes, so the user can
        // press again.
        if (url == null || url.isEmpty()) return;
        if (bulutAdresiMi(url)) { showWeb(url); return; }   // bulut adresi test edilmeden açılır
        durum.setText("Deneniyor:  " + url);
        new Thread(() -> {
            // The 1500 ms check runs on its own thread because testConnHizli blocks. The result
            // goes back to the UI thread and is dropped if the activity is finishing.
            boolean ok = testConnHizli(url, 1500);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (ok) {
                    prefs.edit().putString("server_url", url).putString("son_mod", "yerel").apply();
                    showWeb(url);
                } else {
                    durum.setText("Hâlâ ulaşılamıyor:  " + url
                        + "\nBilgisayar açık mı, telefon aynı Wi-Fi'de mi?");
                }
            });
        }).start();
    }

    // ─── Geri tuşu ──────────────────────────────────────────────────────
    // Web geçmişi varsa web içinde geri gider; geçmiş yoksa kullanıcıya soran bir
    // karar penceresi açar (sessizce kapatmaz).
    private void geriTusu() {
        // The three cases are checked in a fixed order. The setup and wait screens set webAcik to
        // false, so a back press there finishes the activity instead of asking.
        try {
            // 1) Web geçmişinde geri varsa önce onu kullan.
            if (webAcik && webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
            // 2) Ayar ya da bekleme ekranındaysak uygulamayı kapat.
            if (!webAcik) {
                finish();
                return;
            }
            // 3) Web geçmişi bitti: kullanıcıya sor.
            new AlertDialog.Builder(this)
                .setTitle("Geri gidilecek sayfa yok")
                .setMessage("Sunucu ayarlarını açabilir ya da uygulamadan çıkabilirsiniz.")
                .setPositiveButton("Sunucu Ayarları", (d, w) -> {
                    // Opens the server dialog over the current page. The cancel button only closes
                    // the question and leaves the page as it was.
                    try { showChangeIpDialog(); } catch (Exception ignore) {}
                })
                .setNeutralButton("Uygulamadan Çık", (d, w) -> finish())
                .setNegativeButton("İptal", null)
                .show();
        } catch (Exception ignore) {}
    }

    // Ana iş parçacığı işleyicisi (yükleme zaman aşımı için).
    private final Handler anaEl = new Handler(Looper.getMainLooper());

    // ─── Bildirim jetonu ────────────────────────────────────────────────
    // FCM jetonunu alır, saklar ve açık web sayfasına iletir.
    private void fcmTokenHazirla() {
        // The token is stored first, so onPageFinished and the bridge can give it to later pages.
        // It is then pushed into the current page on the UI thread. A failed task changes nothing.
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(gorev -> {
                if (gorev.isSuccessful() && gorev.getResult() != null) {
                    String tok = gorev.getResult();
                    prefs.edit().putString("fcm_token", tok).apply();
                    runOnUiThread(() -> fcmTokenPwaYaEnjekte(tok));
                }
            });
        } catch (Exception ignore) {}
    }

    private void fcmTokenPwaYaEnjekte(String tok) {
        // Sets window.SirrusFcmToken and then calls the page's SirrusFcmKaydet hook if one exists.
        // The try inside the script means a page without the hook is not affected.
        if (webView == null || tok == null || tok.isEmpty()) return;
        try {
            String js = "window.SirrusFcmToken='" + tok
                + "';try{window.SirrusFcmKaydet&&window.SirrusFcmKaydet();}catch(e){}";
            webView.evaluateJavascript(js, null);
        } catch (Exception ignore) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A notification tap while the activity is already running arrives here. The target is
        // loaded only if a WebView exists; otherwise it is ignored rather than stored in
        // pendingHedef.
        super.onNewIntent(intent);
        try {
            String hedef = intent != null ? intent.getStringExtra("hedef") : null;
            if ((hedef == null || hedef.isEmpty()) && intent != null) hedef = intent.getStringExtra("sayfa");
            if (hedef != null && !hedef.isEmpty() && webView != null) hedefeGit(hedef);
        } catch (Exception ignore) {}
    }

    // Bildirimdeki hedef sayfayı açık sunucunun kökünden yükler; bulut portalında yüklemez.
    private void hedefeGit(String hedef) {
        if (webView == null || hedef == null || hedef.isEmpty()) return;
        try {
            String origin = originAl(webView.getUrl());
            if (origin != null && origin.indexOf("patron.bulut.example") < 0) {
                webView.loadUrl(origin + "/" + hedef);
                return;
            }
            String base = prefs.getString("server_url", "");
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            if (!base.isEmpty() && base.indexOf("patron.bulut.example") < 0) {
                webView.loadUrl(base + "/" + hedef);
            }
        } catch (Exception ignore) {}
    }

    // Sayfa açık sunucunun kökünden ya da bulut alan adından (https, *.bulut.example) mı geliyor.
    private boolean kopruyeAcik(String url, String baseUrl) {
        String o = originAl(url);
        if (o == null) return false;
        return o.equals(originAl(baseUrl)) || (o.startsWith("https://") && o.endsWith(".bulut.example"));
    }

    // "şema://host[:port]" kökünü döndürür; çözülemezse null.
    private String originAl(String url) {
        if (url == null) return null;
        try {
            URI u = new URI(url);
            String scheme = u.getScheme();
            String host = u.getHost();
            if (scheme == null || host == null) return null;
            int port = u.getPort();
            return scheme + "://" + host + (port > 0 ? ":" + port : "");
        } catch (Exception e) {
            return null;
        }
    }

    // Kullanıcı bilgisi ve sunucu adresi varsa bildirim servisini ön planda başlatır.
    private void bildirimServisiniBaslat() {
        // Called at startup and again after login, so the service starts once both a user id and
        // an address are stored. ContextCompat picks the right start call for the device's API
        // level.
        try {
            if (prefs.getString("user_id", "").isEmpty()) return;
            if (prefs.getString("server_url", "").isEmpty()) return;
            Intent svc = new Intent(this, BildirimServisi.class);
            ContextCompat.startForegroundService(this, svc);
        } catch (Exception ignore) {}
    }

    // Arka plan/pil ayarları için yönlendiren kurulum penceresi; zorla değilse yalnız bir kez gösterilir.
    private void bildirimKurulumGoster(boolean zorla) {
        // The flag is written before the dialog is built, so the automatic prompt appears at most
        // once even if building it fails. zorla=true, used by the bridge, skips the flag. The
        // dialog can't be cancelled, so its done button is the way to close it.
        if (!zorla && prefs.getBoolean("bildirim_kurulum_ok", false)) return;
        prefs.edit().putBoolean("bildirim_kurulum_ok", true).apply();
        View v = getLayoutInflater().inflate(R.layout.dialog_kurulum, null);
        TextView marka = v.findViewById(R.id.kurMarka);
        marka.setText("Telefon: " + Build.MANUFACTURER + " " + Build.MODEL);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).setCancelable(false).create();
        v.findViewById(R.id.kurArkaPlan).setOnClickListener(x -> arkaPlanIzniAc());
        v.findViewById(R.id.kurAyar).setOnClickListener(x -> uygulamaAyarlariniAc());
        v.findViewById(R.id.kurTamam).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
    }

    // Üreticiye özgü otomatik başlatma ekranlarını sırayla dener; hiçbiri açılmazsa uygulama ayarlarına gider.
    private void arkaPlanIzniAc() {
        // Picks candidate activity names by matching a substring of the manufacturer, tries them
        // in order, and stops at the first one that starts. A missing component throws and the
        // next candidate is tried. Unlisted makers get no candidates and go straight to the
        // app-details page.
        String u = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String[][] adaylar;
        if (u.contains("xiaomi") || u.contains("redmi") || u.contains("poco")) {
            adaylar = new String[][]{
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"}};
        } else if (u.contains("oppo") || u.contains("realme")) {
            adaylar = new String[][]{
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"}};
        } else if (u.contains("vivo")) {
            adaylar = new String[][]{
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"}};
        } else if (u.contains("huawei") || u.contains("honor")) {
            adaylar = new String[][]{
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"}};
        } else if (u.contains("oneplus")) {
            adaylar = new String[][]{
                {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"}};
        } else if (u.contains("samsung")) {
            adaylar = new String[][]{
                {"com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"},
                {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"}};
        } else {
            adaylar = new String[0][];
        }
        for (String[] aday : adaylar) {
            try {
                Intent niyet = new Intent();
                niyet.setComponent(new ComponentName(aday[0], aday[1]));
                niyet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(niyet);
                return;
            } catch (Exception ignore) {}
        }
        uygulamaAyarlariniAc();
    }

    private void uygulamaAyarlariniAc() {
        try {
            // Opens the system app-details page for this package through a "package:" URI, where
            // background and battery options are reachable.
            Intent niyet = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            niyet.setData(Uri.parse("package:" + getPackageName()));
            niyet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(niyet);
        } catch (Exception ignore) {}
    }

    // ─── Sunucu listesi kalıcılığı ──────────────────────────────────────
    private String sunucuListesiOku() {
        // Any read error returns "", which the list helpers treat as an empty list.
        try {
            return prefs.getString(ANAHTAR_LISTE, "");
        } catch (Exception e) {
            return "";
        }
    }

    private void sunucuListesiYaz(String kayit) {
        try {
            prefs.edit().putString(ANAHTAR_LISTE, kayit == null ? "" : kayit).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Writes only when the migration changed the text, so an existing list is never rewritten. The
     * last_port default of 4001 matches the default in yerelUrlYap.
     */
    private void sunucuListesiGocu() {
        try {
            String simdi = prefs.getString(ANAHTAR_LISTE, "");
            String yeni = listeGocu(simdi, prefs.getString("server_url", ""),
                prefs.getString("last_ip", ""), prefs.getString("last_port", "4001"));
            if (yeni != null && !yeni.equals(simdi)) sunucuListesiYaz(yeni);
        } catch (Exception ignore) {}
    }

    /**
     * Saves or moves a URL to the top of the list. An empty name is replaced by urunAdi's derived
     * name, and nothing is written when the list is unchanged.
     */
    private void sunucuKaydet(String url, String ad) {
        try {
            String u = temizle(url);
            if (u.isEmpty()) return;
            String simdi = sunucuListesiOku();
            String yeni = listeyeEkle(simdi, u, ad);
            if (!yeni.equals(simdi)) sunucuListesiYaz(yeni);
        } catch (Exception ignore) {}
    }

    // Verilen adresi aktif sunucu yapar ve ona bağlanır.
    private void sunucuyaGec(String url) {
        // Writes the active address and mode. For a local address with a port it also writes
        // last_ip and last_port, so the setup fields and local mode pick it up. It then stops the
        // current load and reconnects through acilistaBaglan, including the health check for local
        // addresses.
        try {
            String u = temizle(url);
            if (u.isEmpty()) return;
            boolean bulut = bulutAdresiMi(u);
            SharedPreferences.Editor ed = prefs.edit().putString("server_url", u)
                .putString("son_mod", bulut ? "bulut" : "yerel");
            String[] pr = ipPortAyir(u);
            if (!bulut && pr != null) ed.putString("last_ip", pr[0]).putString("last_port", pr[1]);
            ed.apply();
            sunucuKaydet(u, null);
            zamanAsimiIptal();
            if (webView != null) {
                try { webView.stopLoading(); } catch (Exception ignore) {}
            }
            acilistaBaglan(u);
        } catch (Exception ignore) {}
    }

    private static String kisaAdres(String url) {
        String s = temizle(url);
        if (s.startsWith("http://")) s = s.substring(7);
        if (s.startsWith("https://")) s = s.substring(8);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    // Ayar ekranındaki "Ağda Sunucu Bul" tuşu.
    private View agdaBulSatiri() {
        // Built with tusYap and sized later by tuslariEsitle like the other setup buttons.
        // showSetup inserts it just above the save button.
        Button bulBtn = tusYap();
        bulBtn.setText("\uD83D\uDD0D  Ağda Sunucu Bul");
        bulBtn.setAllCaps(false);
        bulBtn.setTextSize(14f);
        bulBtn.setTypeface(bulBtn.getTypeface(), Typeface.BOLD);
        bulBtn.setTextColor(Color.WHITE);
        bulBtn.setMinWidth(0);
        bulBtn.setMinimumWidth(0);
        bulBtn.setMinHeight(0);
        bulBtn.setMinimumHeight(0);
        bulBtn.setPadding(dp(12), 0, dp(12), 0);
        bulBtn.setBackgroundTintList(ColorStateList.valueOf(0xFF6D28D9));
        bulBtn.setOnClickListener(v -> {
            try { agdaBulGoster(); } catch (Exception ignore) {}
        });
        return bulBtn;
    }

    // Puanı en yüksek arayüzün "ad  ip" metni; yoksa boş.
    private static String enIyiArayuzMetni() {
        try {
            String[][] a = arayuzCiftleri();
            String ad = "";
            String ip = "";
            int en = Integer.MIN_VALUE;
            for (int i = 0; i < a.length; i++) {
                int p = arayuzPuani(a[i][0], a[i][1]);
                if (p > en) {
                    en = p;
                    ad = a[i][0];
                    ip = a[i][1];
                }
            }
            return ip.isEmpty() ? "" : ad + "  " + ip;
        } catch (Exception e) {
            return "";
        }
    }

    // Önce kayıtlı adresleri, sonra yerel ağları tarayan pencere; bulunan sunucular tuş olarak listelenir.
    private void agdaBulGoster() {
        // Builds the dialog here, and the listener lambdas capture its views. A background thread
        // first tries the known addresses. It then runs a fast sweep with 32 threads and a 700 ms
        // TCP timeout, and, only if nothing was found, a slow sweep with 16 threads and a 1600 ms
        // timeout.
        String[] onEkler = taramaOnEkleri();
        String[] bilinen = bilinenAdresler();
        if (onEkler.length == 0 && bilinen.length == 0) {
            Toast.makeText(this, "Ağ bulunamadı. Telefon işletmenin Wi-Fi ağına bağlı olmalı.",
                Toast.LENGTH_LONG).show();
            return;
        }
        AtomicBoolean iptal = new AtomicBoolean(false);
        // A synchronized set in insertion order, shared by the pool threads. add returning false
        // filters repeats, such as a known address found again by the sweep.
        Set<String> bulunanlar = Collections.synchronizedSet(new LinkedHashSet<>());
        StringBuilder agMetni = new StringBuilder();
        for (int i = 0; i < onEkler.length; i++) {
            if (i > 0) agMetni.append(" , ");
            agMetni.append(onEkler[i]).append("1-254");
        }
        if (onEkler.length == 0) agMetni.append("(ağ yok — yalnız kayıtlılar)");

        LinearLayout kap = new LinearLayout(this);
        kap.setOrientation(LinearLayout.VERTICAL);
        kap.setPadding(dp(20), dp(12), dp(20), dp(8));
        TextView bilgi = new TextView(this);
        String kendi = enIyiArayuzMetni();
        bilgi.setText((kendi.isEmpty() ? "" : "Telefon:  " + kendi + "\n")
            + "Taranan:  " + agMetni
            + "\nPortlar:  4001 Restoran · 4002 Market · 4003 Muhasebe");
        bilgi.setTextSize(12f);
        bilgi.setTextColor(0xFF6B6577);
        kap.addView(bilgi);
        TextView durum = new TextView(this);
        durum.setText("Kayıtlı adresler deneniyor…");
        durum.setTextSize(13f);
        durum.setTextColor(0xFF3F3A4A);
        LinearLayout.LayoutParams durumOlcu = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        durumOlcu.topMargin = dp(10);
        kap.addView(durum, durumOlcu);
        ProgressBar cubuk = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        cubuk.setMax(100);
        cubuk.setProgress(0);
        LinearLayout.LayoutParams cubukOlcu = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cubukOlcu.topMargin = dp(6);
        cubukOlcu.bottomMargin = dp(4);
        kap.addView(cubuk, cubukOlcu);
        LinearLayout sonucKutu = new LinearLayout(this);
        sonucKutu.setOrientation(LinearLayout.VERTICAL);
        kap.addView(sonucKutu);
        ScrollView kaydir = new ScrollView(this);
        kaydir.addView(kap);

        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("Ağda Sunucu Bul").setView(kaydir)
            .setNegativeButton("Kapat", null).create();
        // Closing the dialog by any route sets iptal. This stops both scan phases and makes later
        // UI callbacks return without touching the closed dialog.
        dlg.setOnDismissListener(d -> iptal.set(true));
        dlg.show();

        TaramaDinleyici din = new TaramaDinleyici() {
            @Override
            public void bulundu(String url, String urun) {
                if (url == null || url.isEmpty()) return;
                if (!bulunanlar.add(url)) return;   // aynı adres bir kez listelenir
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || iptal.get()) return;
                    // Each find is saved to the server list at once, before the user picks one, so
                    // it shows up in later scans and in the bridge's list.
                    sunucuKaydet(url, urun);
                    Button b = new Button(MainActivity.this);
                    b.setText(urun + "   " + url);
                    b.setAllCaps(false);
                    b.setTextColor(Color.WHITE);
                    b.setBackgroundTintList(ColorStateList.valueOf(0xFF16A34A));
                    b.setOnClickListener(v -> {
                        // Cancelling first stops the scan threads before the switch starts a new
                        // connection attempt.
                        iptal.set(true);
                        try { dlg.dismiss(); } catch (Exception ignore) {}
                        sunucuyaGec(url);
                    });
                    LinearLayout.LayoutParams olcu = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
                    olcu.topMargin = dp(6);
                    sonucKutu.addView(b, olcu);
                });
            }

            @Override
            public void ilerleme(int yapilan, int toplam) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Uses long arithmetic before dividing, so large counts can't overflow: 381 of
                    // 762 gives 50. The slow sweep reports from its own count, so the bar starts
                    // again from 0.
                    cubuk.setProgress(toplam > 0 ? (int) (yapilan * 100L / toplam) : 0);
                });
            }

            @Override
            public void bitti(int bulunanSayisi) {}
        };

        new Thread(() -> {
            try {
                durumYaz(durum, iptal, "Kayıtlı adresler deneniyor…");
                bilinenleriDene(bilinen, 1500, iptal, din);
                if (!iptal.get() && onEkler.length > 0) {
                    durumYaz(durum, iptal, "Ağ taranıyor…  (" + onEkler.length + " ağ × 254 adres)");
                    agiTara(onEkler, TARAMA_PORTLARI, 32, 700, iptal, din);
                }
                // Hızlı turda bulunamazsa daha uzun zaman aşımıyla ikinci tur.
                if (!iptal.get() && bulunanlar.isEmpty() && onEkler.length > 0) {
                    durumYaz(durum, iptal, "Bulunamadı — yavaş tur deneniyor…");
                    agiTara(onEkler, TARAMA_PORTLARI, 16, 1600, iptal, din);
                }
            } catch (Exception ignore) {}
            // Counts every unique find, known addresses included. The count is read on the scan
            // thread before the final text is posted to the UI thread.
            int adet = bulunanlar.size();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || iptal.get()) return;
                cubuk.setProgress(100);
                durum.setText(adet > 0
                    ? "Tarama bitti — " + adet + " sunucu bulundu. Birine dokunun."
                    : "Tarama bitti — sunucu bulunamadı.\n• Bilgisayar açık mı, program çalışıyor mu?\n• Telefon işletmenin Wi-Fi ağında mı (mobil veriyi kapatıp deneyin)?\n• Sunucunun IP'si yukarıda yazan ağda mı?");
            });
        }).start();
    }

    /**
     * Posts a status line from the scan thread to the UI. The update is skipped once the dialog
     * has been closed.
     */
    private void durumYaz(TextView durum, AtomicBoolean iptal, String metin) {
        runOnUiThread(() -> {
            try {
                if (isFinishing() || isDestroyed() || iptal.get()) return;
                durum.setText(metin);
            } catch (Exception ignore) {}
        });
    }

    // ─── Ayar (kurulum) ekranı ──────────────────────────────────────────
    private void showSetup() {
        // Opens the setup screen with no warning box and no retry button.
        showSetup(null, null);
    }

    // uyari: üstte gösterilecek uyarı; tekrarUrl: "Tekrar Dene" tuşunun deneyeceği adres.
    private void showSetup(String uyari, String tekrarUrl) {
        // Cancels any pending load timer and marks the web as closed before the layout is
        // replaced. The fields are filled from prefs, with "192.168.0." as the first-run IP so
        // only the last octet needs typing.
        zamanAsimiIptal();
        webAcik = false;
        setContentView(R.layout.activity_setup);
        EditText ipInput = findViewById(R.id.ipInput);
        EditText portInput = findViewById(R.id.portInput);
        EditText vpnIpInput = findViewById(R.id.vpnIpInput);
        EditText vpnPortInput = findViewById(R.id.vpnPortInput);
        Button connectBtn = findViewById(R.id.connectBtn);
        Button vpnConnectBtn = findViewById(R.id.vpnConnectBtn);
        Button resetBtn = findViewById(R.id.resetBtn);
        TextView statusText = findViewById(R.id.statusText);
        ipInput.setText(prefs.getString("last_ip", "192.168.0."));
        portInput.setText(prefs.getString("last_port", "4001"));
        vpnIpInput.setText(prefs.getString("vpn_ip", ""));
        vpnPortInput.setText(prefs.getString("vpn_port", "4001"));
        Button saveBtn = findViewById(R.id.saveBtn);

        // Ekrandaki tüm adresleri kaydeder; aktif adres bulut değilse yeni yerel adres aktif olur.
        Runnable tumunuKaydet = () -> {
            // An empty port is stored as 4001. The IP is stored as typed, even the incomplete
            // placeholder, but only a complete one can become server_url.
            String yIp = ipInput.getText().toString().trim();
            String yPort = portInput.getText().toString().trim();
            String vPort = vpnPortInput.getText().toString().trim();
            SharedPreferences.Editor ed = prefs.edit()
                .putString("last_ip", yIp)
                .putString("last_port", yPort.isEmpty() ? "4001" : yPort)
                .putString("vpn_ip", vpnIpInput.getText().toString().trim())
                .putString("vpn_port", vPort.isEmpty() ? "4001" : vPort);
            String yeniYerel = yerelUrlYap(yIp, yPort);
            if (yerelAdresYazilsinMi(prefs.getString("server_url", ""), yeniYerel)) {
                ed.putString("server_url", yeniYerel).putString("son_mod", "yerel");
            }
            ed.apply();
        };

        saveBtn.setOnClickListener(v -> {
            tumunuKaydet.run();
            statusText.setText("\u2705 Adresler kaydedildi. Bağlanmak için bir yöntem seçin.");
        });
        connectBtn.setOnClickListener(v -> {
            tumunuKaydet.run();
            // Saving first means the typed address is kept even when the check fails, as the
            // failure dialog says. The connection uses mode "yerel".
            baglantiDene(ipInput.getText().toString().trim(), portInput.getText().toString().trim(),
                "yerel", connectBtn, vpnConnectBtn, statusText);
        });
        vpnConnectBtn.setOnClickListener(v -> {
            tumunuKaydet.run();
            // This button opens the cloud portal. The VPN fields are saved by tumunuKaydet but are
            // not used for this connection.
            prefs.edit().putString("server_url", PORTAL_URL).putString("son_mod", "bulut").apply();
            statusText.setText("Bulut portalı açılıyor...");
            showWeb(PORTAL_URL);
        });
        // Only clears the fields. Saved preferences change only if a save or connect press
        // follows.
        resetBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("Sıfırla")
            .setMessage("Ekrandaki tüm adresler temizlenecek.\n(Kaydet'e basmadıkça kayıtlı adresler korunur.)\n\nEmin misiniz?")
            .setPositiveButton("Evet", (d, w) -> {
                ipInput.setText("192.168.0.");
                portInput.setText("4001");
                vpnIpInput.setText("");
                vpnPortInput.setText("4001");
                statusText.setText("");
                ipInput.requestFocus();
            })
            .setNegativeButton("Hayır", null)
            .show());

        // Uyarı kutusu ve "Tekrar Dene" tuşu, IP alanının etiketinin üstüne eklenir.
        ViewGroup kap;
        LinearLayout ust;
        try {
            // The warning box and retry button go into statusText's parent. Every failure in this
            // block returns and leaves the plain layout in place.
            kap = (ViewGroup) statusText.getParent();
            ust = new LinearLayout(this);
            ust.setOrientation(LinearLayout.VERTICAL);
            if (uyari != null && !uyari.isEmpty()) {
                TextView kutu = new TextView(this);
                kutu.setText(uyari);
                kutu.setTextColor(0xFF7F1D1D);
                kutu.setTextSize(12f);
                kutu.setBackgroundColor(0xFFFDE8E8);
                kutu.setPadding(dp(12), dp(9), dp(12), dp(9));
                ust.addView(kutu);
            }
            if (tekrarUrl != null && !tekrarUrl.isEmpty()) {
                Button tekrarBtn = new Button(this);
                tekrarBtn.setText("\uD83D\uDD04  Tekrar Dene");
                tekrarBtn.setAllCaps(false);
                tekrarBtn.setTextColor(Color.WHITE);
                tekrarBtn.setBackgroundTintList(ColorStateList.valueOf(0xFF16A34A));
                tekrarBtn.setOnClickListener(v -> {
                    // Yerel adreste ekrandaki güncel IP/port tercih edilir.
                    String hedef = tekrarUrl;
                    if (!bulutAdresiMi(tekrarUrl)) {
                        String canli = yerelUrlYap(ipInput.getText().toString(), portInput.getText().toString());
                        if (canli != null) {
                            hedef = canli;
                            tumunuKaydet.run();
                        }
                    }
                    tekrarDene(hedef, statusText);
                });
                LinearLayout.LayoutParams olcu = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
                olcu.topMargin = dp(6);
                olcu.bottomMargin = dp(2);
                ust.addView(tekrarBtn, olcu);
            }
        } catch (Exception e) {
            return;
        }
        // yer points at the view just above ipInput, its label, so the box lands above that label.
        // If ipInput is not a child of kap or is its first child, yer stays 0 and the box goes to
        // the top.
        int yer = 0;
        try {
            try {
                int ipYeri = kap.indexOfChild(ipInput);
                if (ipYeri > 0) yer = ipYeri - 1;
            } catch (Exception ignore) {}
            if (yer < 0 || yer > kap.getChildCount()) yer = 0;
        } catch (Exception e) {
            return;
        }
        try {
            // Runs before the insert so the label index still matches the original layout.
            // ekraniSikistir needs that index to be at least 3.
            ekraniSikistir(kap, yer);
            // ust is added only when it holds a warning or a retry button.
            if (ust.getChildCount() > 0) kap.addView(ust, yer);
        } catch (Exception e) {
            return;
        }
        try {
            // Looked up after the insert, so the index already counts ust. The search button lands
            // directly above the save button.
            int kayitYeri = kap.indexOfChild(saveBtn);
            if (kayitYeri >= 0) {
                kap.addView(agdaBulSatiri(), kayitYeri,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(TUS_BOY)));
            }
        } catch (Exception ignore) {}
        try {
            // Runs last so the inserted search button gets the same size and spacing as the
            // others. Only direct Button children of kap are changed, so the retry button inside
            // ust keeps its own size.
            tuslariEsitle(kap);
        } catch (Exception ignore) {}
    }

    // Ekranı sıkıştırır: boşlukları azaltır, logo metnini uygulama simgesiyle değiştirir.
    private void ekraniSikistir(ViewGroup kap, int etiketYeri) {
        // Expects the logo text three children above the IP label. With an index below 3 nothing
        // changes, and any exception leaves the layout partly adjusted without crashing.
        if (kap == null || etiketYeri < 3) return;
        try {
            kap.setPadding(kap.getPaddingLeft(), dp(14), kap.getPaddingRight(), dp(14));
            View logo = kap.getChildAt(etiketYeri - 3);
            if (logo instanceof TextView) {
                ((TextView) logo).setTextSize(34f);
                altBoslukAyarla(logo, dp(2));
                logoyuMarkaYap(logo);
            }
            // etiketYeri - 1 is the view directly above the label. Its bottom margin is narrowed
            // to 6 dp.
            altBoslukAyarla(kap.getChildAt(etiketYeri - 1), dp(6));
            altBoslukAyarla(findViewById(R.id.saveBtn), dp(8));
            ustBoslukAyarla(findViewById(R.id.statusText), dp(4));
        } catch (Exception ignore) {}
    }

    private void logoyuMarkaYap(View logo) {
        try {
            if (!(logo instanceof TextView)) return;
            // Clears the text and uses the launcher icon as the background of a 64 dp square, so
            // the logo view shows the icon instead of text.
            Drawable simge = getResources().getDrawable(R.mipmap.ic_launcher, getTheme());
            if (simge == null) return;
            TextView t = (TextView) logo;
            t.setText("");
            int boy = dp(64);
            ViewGroup.LayoutParams p = t.getLayoutParams();
            if (p != null) {
                p.width = boy;
                p.height = boy;
                t.setLayoutParams(p);
            }
            t.setBackground(simge);
        } catch (Exception ignore) {}
    }

    // Material tuş; kitaplık yoksa düz Button.
    private Button tusYap() {
        // Catches Throwable, not only Exception, so a class-loading Error also falls back to a
        // plain Button.
        try {
            return new MaterialButton(this);
        } catch (Throwable e) {
            return new Button(this);
        }
    }

    // Kaptaki tüm tuşları aynı boya getirir; ilk tuşun üst boşluğu daha büyüktür.
    private void tuslariEsitle(ViewGroup kap) {
        // The first Button child gets a 16 dp top margin and every later one gets 10 dp. Views
        // that aren't Buttons keep their place and spacing.
        boolean ilk = true;
        try {
            for (int i = 0; i < kap.getChildCount(); i++) {
                View v = kap.getChildAt(i);
                if (v instanceof Button) {
                    tusOlcusu((Button) v, dp(ilk ? TUS_UST : TUS_ARA));
                    ilk = false;
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * Changes only existing layout params. A button with none keeps its size but still gets the
     * text styling below.
     */
    private void tusOlcusu(Button b, int ustBosluk) {
        try {
            ViewGroup.LayoutParams p = b.getLayoutParams();
            if (p != null) {
                p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                p.height = dp(TUS_BOY);
                if (p instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) p;
                    m.topMargin = ustBosluk;
                    m.bottomMargin = 0;
                }
                b.setLayoutParams(p);
            }
            b.setMinHeight(0);
            b.setMinimumHeight(0);
            b.setTextSize(14f);
            b.setAllCaps(false);
            b.setTypeface(b.getTypeface(), Typeface.BOLD);
        } catch (Exception ignore) {}
    }

    /**
     * Only margin-capable params are changed; other types, or a null view, are left alone.
     */
    private static void altBoslukAyarla(View v, int piksel) {
        if (v == null) return;
        try {
            ViewGroup.LayoutParams p = v.getLayoutParams();
            if (p instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) p).bottomMargin = piksel;
                v.setLayoutParams(p);
            }
        } catch (Exception ignore) {}
    }

    private static void ustBoslukAyarla(View v, int piksel) {
        if (v == null) return;
        try {
            ViewGroup.LayoutParams p = v.getLayoutParams();
            if (p instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) p).topMargin = piksel;
                v.setLayoutParams(p);
            }
        } catch (Exception ignore) {}
    }

    // Girilen adrese bağlanmayı dener; başarılıysa aktif adres yapar, değilse tekrar sorar.
    private void baglantiDene(String ip, String portGelen, String mod, Button connectBtn, Button vpnConnectBtn, TextView statusText) {
        // ip and port arrive already trimmed from the setup fields. Both buttons are disabled
        // during the 1200 ms check and enabled again on the UI thread before the result is
        // handled. The "vpn" text appears only when that mode value is passed.
        if (ip.isEmpty()) {
            statusText.setText("IP girin");
            return;
        }
        String port = portGelen.isEmpty() ? "4001" : portGelen;
        String url = "http://" + ip + ":" + port;
        statusText.setText(mod.equals("vpn") ? "VPN üzerinden bağlanılıyor..." : "Yerel ağa bağlanılıyor...");
        connectBtn.setEnabled(false);
        vpnConnectBtn.setEnabled(false);
        new Thread(() -> {
            boolean ok = testConnHizli(url, 1200);
            runOnUiThread(() -> {
                connectBtn.setEnabled(true);
                vpnConnectBtn.setEnabled(true);
                if (ok) {
                    // server_url changes only on success. last_ip and last_port were already saved
                    // by the caller. The failure dialog's retry calls this method again with the
                    // resolved port, so a blank port stays 4001.
                    prefs.edit().putString("server_url", url).putString("son_mod", mod).apply();
                    showWeb(url);
                } else {
                    statusText.setText("Ulaşılamadı:  " + url);
                    new AlertDialog.Builder(this)
                        .setTitle("Sunucuya ulaşılamadı")
                        .setMessage(url + " yanıt vermedi.\n\nAdres kaydedildi — eski adrese geri dönülmez.\nBilgisayar açık mı, telefon aynı Wi-Fi'de mi?\nSunucu açıldığında 'Tekrar Dene'ye basın.")
                        .setPositiveButton("Tekrar Dene", (d, w) -> baglantiDene(ip, port, mod, connectBtn, vpnConnectBtn, statusText))
                        .setNegativeButton("Tamam", null)
                        .show();
                }
            });
        }).start();
    }

    // Kayıtlı adreslerle bağlantı modunu değiştirir; ulaşılamazsa mevcut bağlantı korunur.
    private void modaGec(String mod) {
        // Three paths. Cloud opens the portal at once. "yerel" tests last_ip with a 1200 ms check.
        // Any other mode, such as "vpn", tests the matching fields with testConn's 3000 ms.
        // server_url is written only after a successful test, so a failed switch leaves the
        // current page and setting as they were.
        if (mod.equals("bulut")) {
            prefs.edit().putString("server_url", PORTAL_URL).putString("son_mod", "bulut").apply();
            if (webView != null) webView.stopLoading();
            showWeb(PORTAL_URL);
            return;
        }
        String yerelYok = "Kayıtlı yerel adres yok. Önce 'Adresleri Düzenle'den girin.";
        if (mod.equals("yerel")) {
            String yip = prefs.getString("last_ip", "");
            String yport = prefs.getString("last_port", "4001");
            // A trailing dot marks the untouched placeholder, so no request is made and a toast
            // explains it.
            if (yip.isEmpty() || yip.endsWith(".")) {
                Toast.makeText(this, yerelYok, Toast.LENGTH_LONG).show();
                return;
            }
            String yurl = "http://" + yip + ":" + yport;
            Toast.makeText(this, "Yerel ağ deneniyor...", Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                boolean ok = testConnHizli(yurl, 1200);
                runOnUiThread(() -> {
                    if (ok) {
                        prefs.edit().putString("server_url", yurl).putString("son_mod", "yerel").apply();
                        if (webView != null) webView.stopLoading();
                        showWeb(yurl);
                    } else {
                        new AlertDialog.Builder(this)
                            .setTitle("Yerel ağa ulaşılamadı")
                            .setMessage("İşletme Wi-Fi'sine bağlı değilsiniz.\n\nİşletmedeyken 'İşletme İçi' bağlantıyı kullanın. Uzaktan çalışmak için 'Bulut' bağlantıda kalın.")
                            .setPositiveButton("Tamam", null)
                            .show();
                    }
                });
            }).start();
            return;
        }
        boolean vpn = mod.equals("vpn");
        String ip = vpn ? prefs.getString("vpn_ip", "") : prefs.getString("last_ip", "");
        String port = vpn ? prefs.getString("vpn_port", "4001") : prefs.getString("last_port", "4001");
        if (ip.isEmpty() || ip.endsWith(".")) {
            Toast.makeText(this,
                vpn ? "Kayıtlı VPN adresi yok. Önce 'Adresleri Düzenle'den VPN IP'sini kaydedin." : yerelYok,
                Toast.LENGTH_LONG).show();
            return;
        }
        String url = "http://" + ip + ":" + port;
        Toast.makeText(this, (vpn ? "VPN" : "Yerel ağ") + " deneniyor: " + url, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // Uses testConn's longer 3000 ms timeout, unlike the 1200 ms check of the "yerel"
            // path.
            boolean ok = testConn(url);
            runOnUiThread(() -> {
                if (ok) {
                    prefs.edit().putString("server_url", url).putString("son_mod", mod).apply();
                    if (webView != null) webView.stopLoading();
                    showWeb(url);
                } else {
                    new AlertDialog.Builder(this)
                        .setTitle("Ulaşılamadı")
                        .setMessage(vpn
                            ? url + " yanıt vermedi.\n\nTelefonda VPN bağlantısı açık mı? Mevcut bağlantınız korunuyor."
                            : url + " yanıt vermedi.\n\nİşletme Wi-Fi'sına bağlı mısınız? Mevcut bağlantınız korunuyor.")
                        .setPositiveButton("Tamam", null)
                        .show();
                }
            });
        }).start();
    }

    // ─── Web görünümü ───────────────────────────────────────────────────
    private void showWeb(String baseUrl) {
        // Every opened address is added to the top of the server list. The start page depends on
        // the mode: a pending notification target on local servers, the bare URL in cloud mode,
        // and /index.html otherwise.
        sunucuKaydet(baseUrl, null);
        WebView eski = webView;
        setContentView(R.layout.activity_web);
        // The old view is destroyed only after setContentView has replaced it on screen.
        if (eski != null) eski.destroy();
        webView = findViewById(R.id.webView);
        webAcik = true;
        ayarEkraninaAlindi = false;
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The bridge object is available as window.Android to every page this WebView loads.
        // shouldOverrideUrlLoading keeps link navigation to the base origin and to cloud hosts.
        webView.addJavascriptInterface(new WebBridge(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            // "Android" köprüsü yalnız sunucunun ve bulutun sayfalarına açıktır; başka adresler tarayıcıda açılır.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself. Any other link is handed
                // to an external app, and if none can take it, nothing happens.
                if (kopruyeAcik(url, baseUrl)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignore) {}
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String desc, String url) {
                // Cancels the timer and, once per load, switches to setup with the base URL as the
                // retry target. The shared flag also stops a later timeout from switching again.
                runOnUiThread(() -> {
                    zamanAsimiIptal();
                    if (ayarEkraninaAlindi) return;
                    ayarEkraninaAlindi = true;
                    try { if (webView != null) webView.stopLoading(); } catch (Exception ignore) {}
                    showSetup("Sunucuya ulaşılamadı:  " + baseUrl
                        + "\nAdresiniz duruyor — 'Tekrar Dene' ile yeniden bağlanın.", baseUrl);
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Marks the page as loaded and cancels the timer. It then injects the stored token
                // again, since each new page starts without it.
                sayfaYuklendi = true;
                zamanAsimiIptal();
                String tok = prefs.getString("fcm_token", "");
                if (!tok.isEmpty()) fcmTokenPwaYaEnjekte(tok);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // son_mod decides the start page, not the shape of baseUrl.
        boolean bulut = "bulut".equals(prefs.getString("son_mod", ""));
        if (pendingHedef != null && !pendingHedef.isEmpty() && !bulut) {
            // pendingHedef is cleared after use, so it loads once. In cloud mode it stays pending
            // for a later local load.
            webView.loadUrl(baseUrl + "/" + pendingHedef);
            pendingHedef = null;
        } else if (bulut) {
            webView.loadUrl(baseUrl);
        } else {
            webView.loadUrl(baseUrl + "/index.html");
        }
        // Armed for every load, including a notification target, with baseUrl shown in the timeout
        // message.
        zamanAsimiKur(baseUrl);
    }

    // Sunucu ayarları penceresi: yerel / bulut seçimi, düzenleme ve yenileme.
    private void showChangeIpDialog() {
        // The local row shows last_ip:last_port, or a hint when it is incomplete. The second row
        // is labelled as the cloud connection, and its button switches to cloud mode. A check mark
        // marks the row matching son_mod.
        String mod = prefs.getString("son_mod", "yerel");
        String yIp = prefs.getString("last_ip", "");
        String yPr = prefs.getString("last_port", "4001");
        String vIp = prefs.getString("vpn_ip", "");
        String vPr = prefs.getString("vpn_port", "4001");
        boolean yVar = !yIp.isEmpty() && !yIp.endsWith(".");
        boolean vVar = !vIp.isEmpty();
        View gorunum = getLayoutInflater().inflate(R.layout.dialog_server, null);
        TextView yerelIpTv = gorunum.findViewById(R.id.dlgYerelIp);
        TextView vpnIpTv = gorunum.findViewById(R.id.dlgVpnIp);
        View yerelBtn = gorunum.findViewById(R.id.dlgYerel);
        View vpnBtn = gorunum.findViewById(R.id.dlgVpn);
        View duzenle = gorunum.findViewById(R.id.dlgDuzenle);
        View yenile = gorunum.findViewById(R.id.dlgYenile);
        String bagli = "✓ Şu an bağlı  •  ";
        String adresYok = "Kayıtlı adres yok — önce düzenleyin";
        yerelIpTv.setText(yVar ? (mod.equals("yerel") ? bagli : "") + yIp + ":" + yPr : adresYok);
        vpnIpTv.setText(vVar ? (mod.equals("vpn") ? bagli : "") + vIp + ":" + vPr : adresYok);
        // The button is only dimmed; pressing it still calls modaGec, which shows a toast when no
        // local address is saved.
        if (!yVar) yerelBtn.setAlpha(0.45f);
        // İkinci satır bulut bağlantısı olarak gösterilir.
        vpnIpTv.setText((mod.equals("bulut") ? bagli : "") + "Bulut (uzaktan, e-posta ile giriş)");
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("Sunucu Ayarları").setView(gorunum)
            .setNegativeButton("İptal", null).create();
        yerelBtn.setOnClickListener(v -> {
            dlg.dismiss();
            modaGec("yerel");
        });
        vpnBtn.setOnClickListener(v -> {
            dlg.dismiss();
            modaGec("bulut");
        });
        duzenle.setOnClickListener(v -> {
            dlg.dismiss();
            // Stops the current load before the setup layout replaces the WebView, then opens
            // setup without a warning box.
            if (webView != null) webView.stopLoading();
            showSetup();
        });
        yenile.setOnClickListener(v -> {
            dlg.dismiss();
            // Reloads the current page in place, without a new timeout.
            if (webView != null) webView.reload();
        });
        dlg.show();
    }

    /**
     * Returns the package's versionName, or "" when it is missing or can't be read.
     */
    private String surumAdi() {
        try {
            String ad = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return ad != null ? ad : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ─── JS köprüsü ─────────────────────────────────────────────────────
    // Eşzamansız komutun sonucunu sayfadaki window.SirrusKopru._sonuc'a iletir.
    private void kopruSonuc(String istekId, String json) {
        // Delivers an async result by calling window.SirrusKopru._sonuc(id, result) in the page.
        // The id is escaped as a string, but json is inserted as raw script, so it must already be
        // valid JSON. Empty json becomes null, and without an id nothing is sent.
        if (istekId == null || istekId.isEmpty()) return;
        String kod = "(function(){try{if(window.SirrusKopru&&window.SirrusKopru._sonuc)window.SirrusKopru._sonuc(\""
            + jsKacir(istekId) + "\"," + (json != null && !json.isEmpty() ? json : "null")
            + ");}catch(e){}})()";
        runOnUiThread(() -> {
            try {
                if (webView != null) webView.evaluateJavascript(kod, null);
            } catch (Exception ignore) {}
        });
    }

    // Köprü komutunu işler ve JSON yanıt döndürür.
    private String kopruIsle(String ad, String p, String istekId) {
        // Bridge calls arrive off the UI thread, so UI work is posted with runOnUiThread and the
        // reply only confirms the request. An unknown name returns
        // {"ok":false,"hata":"desteklenmiyor: <name>"}.
        if (ad == null || ad.isEmpty()) return jsonHata("ad bos");
        if ("surum".equals(ad)) {
            // Reports the version name, package, SDK level and bridge protocol version so the page
            // can adapt to this app.
            return jsonNesne("ok", "true", "uygulama", "OrnekPay", "surum", surumAdi(), "paket", getPackageName(),
                "android", String.valueOf(Build.VERSION.SDK_INT), "kopru", KOPRU_SURUM);
        }
        if ("yetenekler".equals(ad)) {
            // jsonDizi builds a string that starts with '[', so jsonNesne embeds it as a raw
            // array.
            return jsonNesne("ok", "true", "liste", jsonDizi(KOPRU_YETENEKLER));
        }
        if ("mesaj".equals(ad)) {
            String m = jsonDegeri(p, "metin");
            runOnUiThread(() -> {
                try { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); } catch (Exception ignore) {}
            });
            return jsonNesne("ok", "true");
        }
        if ("sunucuAyarlari".equals(ad)) {
            runOnUiThread(() -> {
                try { showChangeIpDialog(); } catch (Exception ignore) {}
            });
            return jsonNesne("ok", "true");
        }
        if ("aktifSunucu".equals(ad)) {
            String u = prefs.getString("server_url", "");
            return jsonNesne("ok", "true", "url", u, "urun", urunAdi(u), "mod", prefs.getString("son_mod", "yerel"));
        }
        if ("sunucuListesi".equals(ad)) {
            String[] sat = listeSatirlari(sunucuListesiOku());
            String aktif = prefs.getString("server_url", "");
            // Each row becomes {"ad","url","urun","aktif"}. aktif is true only for a URL equal to
            // server_url as a string.
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < sat.length; i++) {
                if (i > 0) sb.append(',');
                String u = satirUrl(sat[i]);
                sb.append(jsonNesne("ad", satirAd(sat[i]), "url", u, "urun", urunAdi(u),
                    "aktif", u.equals(aktif) ? "true" : "false"));
            }
            sb.append(']');
            return jsonNesne("ok", "true", "liste", sb.toString());
        }
        if ("sunucuSec".equals(ad)) {
            // Answers right away. The switch, including its health check, happens later on the UI
            // thread.
            String u = temizle(jsonDegeri(p, "url"));
            if (u.isEmpty()) return jsonHata("url bos");
            runOnUiThread(() -> {
                try { sunucuyaGec(u); } catch (Exception ignore) {}
            });
            return jsonNesne("ok", "true", "url", u);
        }
        if ("sunucuEkle".equals(ad)) {
            String u = temizle(jsonDegeri(p, "url"));
            if (u.isEmpty()) return jsonHata("url bos");
            // An empty or missing "ad" lets listeyeEkle derive the name from the URL.
            sunucuKaydet(u, jsonDegeri(p, "ad"));
            return jsonNesne("ok", "true", "url", u);
        }
        if ("sunucuSil".equals(ad)) {
            String u = temizle(jsonDegeri(p, "url"));
            if (u.isEmpty()) return jsonHata("url bos");
            // Removes every row with this exact URL. server_url is not touched, so the active
            // server stays active.
            sunucuListesiYaz(listedenSil(sunucuListesiOku(), u));
            return jsonNesne("ok", "true");
        }
        if ("agdaBul".equals(ad)) {
            runOnUiThread(() -> {
                try { agdaBulGoster(); } catch (Exception ignore) {}
            });
            return jsonNesne("ok", "true");
        }
        if ("agdaTara".equals(ad)) {
            // Needs an istekId because the answer comes later through kopruSonuc; the immediate
            // reply carries bekleyin:true. Only the fast sweep runs, with no known-address pass
            // and no cancel. bulundu runs on pool threads, so sb is guarded by its own lock.
            String[] onEkler = taramaOnEkleri();
            if (onEkler.length == 0) return jsonHata("ag bulunamadi");
            if (istekId == null || istekId.isEmpty()) return jsonHata("istekId gerekli");
            // Tarama arka planda yapılır; sonuç kopruSonuc ile iletilir.
            new Thread(() -> {
                StringBuilder sb = new StringBuilder("[");
                AtomicBoolean iptal = new AtomicBoolean(false);
                try {
                    agiTara(onEkler, TARAMA_PORTLARI, 32, 700, iptal, new TaramaDinleyici() {
                        @Override
                        public void bulundu(String url, String urun) {
                            synchronized (sb) {
                                if (sb.length() > 1) sb.append(',');
                                sb.append(jsonNesne("ad", urun, "url", url, "urun", urun));
                            }
                        }

                        @Override
                        public void ilerleme(int yapilan, int toplam) {}

                        @Override
                        public void bitti(int bulunanSayisi) {}
                    });
                } catch (Exception ignore) {}
                String liste;
                synchronized (sb) {
                    // agiTara blocks until every host has been probed, since iptal is never set,
                    // so the list is complete here.
                    liste = sb.append(']').toString();
                }
                kopruSonuc(istekId, jsonNesne("ok", "true", "liste", liste));
            }).start();
            return jsonNesne("ok", "true", "bekleyin", "true", "istekId", istekId);
        }
        if ("bildirimJetonu".equals(ad)) {
            // Returns the stored token, which is "" until the first fetch succeeds.
            return jsonNesne("ok", "true", "jeton", prefs.getString("fcm_token", ""));
        }
        if ("bildirimKurulumu".equals(ad)) {
            runOnUiThread(() -> {
                try { bildirimKurulumGoster(true); } catch (Exception ignore) {}
            });
            return jsonNesne("ok", "true");
        }
        if ("kullaniciBilgisi".equals(ad)) {
            // Missing fields are stored as "" by jsonDegeri. With an empty id,
            // bildirimServisiniBaslat returns without starting the service.
            prefs.edit().putString("user_id", jsonDegeri(p, "id")).putString("user_rol", jsonDegeri(p, "rol"))
                .putString("user_ad", jsonDegeri(p, "ad")).apply();
            runOnUiThread(() -> {
                try {
                    bildirimServisiniBaslat();
                    bildirimKurulumGoster(false);
                    fcmTokenHazirla();
                } catch (Exception ignore) {}
            });
            return jsonNesne("ok", "true");
        }
        if ("kullaniciTemizle".equals(ad)) {
            try {
                // Removes the user keys and stops the notification service. Addresses and the
                // token stay stored.
                prefs.edit().remove("user_id").remove("user_rol").remove("user_ad").apply();
                stopService(new Intent(this, BildirimServisi.class));
            } catch (Exception ignore) {}
            return jsonNesne("ok", "true");
        }
        if ("kagitGenisligi".equals(ad)) {
            try {
                // A missing or non-numeric mm makes parseInt throw, and the reply is "mm sayi
                // olmali".
                btPrinter.setPaperWidth(Integer.parseInt(jsonDegeri(p, "mm")));
            } catch (Exception e) {
                return jsonHata("mm sayi olmali");
            }
            return jsonNesne("ok", "true");
        }
        if ("yaziciListesi".equals(ad)) {
            // Fixed replies: an empty printer list and no Bluetooth. Printing goes through
            // fisPaylas or yaziciSecVeYazdir instead.
            return jsonNesne("ok", "true", "liste", "[]");
        }
        if ("bluetoothVar".equals(ad)) {
            return jsonNesne("ok", "true", "var", "false");
        }
        if ("fisPaylas".equals(ad)) {
            // A new WebBridge is created only to reuse its methods. Both start their own thread
            // and return at once, so ok:true means the job was started, not finished.
            new WebBridge().shareReceipt(p);
            return jsonNesne("ok", "true");
        }
        if ("yaziciSecVeYazdir".equals(ad)) {
            new WebBridge().printWithDialog(p);
            return jsonNesne("ok", "true");
        }
        return jsonHata("desteklenmiyor: " + ad);
    }

    // Sunucunun /api/health ucu 200 dönüyorsa erişilebilir sayılır.
    private static boolean testConnHizli(String baseUrl, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(baseUrl + "/api/health");
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            int code = c.getResponseCode();
            return code == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();   // yanıt gelmese de soket kapanır
        }
    }

    private boolean testConn(String baseUrl) {
        // Uses a longer 3000 ms timeout, for modaGec's VPN path.
        return testConnHizli(baseUrl, 3000);
    }

    @Override
    public void onBackPressed() {
        // Sends older back-press calls to the same logic as the dispatcher callback.
        geriTusu();
    }

    @Override
    protected void onDestroy() {
        // Releases the printer connection when the activity is destroyed. Errors are ignored
        // because the screen is already going away.
        super.onDestroy();
        try {
            if (btPrinter != null) btPrinter.disconnect();
        } catch (Exception ignore) {}
    }

    // Web sayfasına "Android" adıyla açılan arayüz.
    public class WebBridge {
        @JavascriptInterface
        public void setUserInfo(String userId, String rol, String adSoyad) {
            // Has the same effect as the kullaniciBilgisi command: nulls are stored as "", then
            // the service start, the one-time setup prompt and the token fetch run on the UI
            // thread.
            prefs.edit().putString("user_id", userId == null ? "" : userId)
                .putString("user_rol", rol == null ? "" : rol)
                .putString("user_ad", adSoyad != null ? adSoyad : "")
                .apply();
            runOnUiThread(() -> {
                try {
                    bildirimServisiniBaslat();
                    bildirimKurulumGoster(false);
                    fcmTokenHazirla();
                } catch (Exception ignore) {}
            });
        }

        @JavascriptInterface
        public void clearUserInfo() {
            // Same effect as kullaniciTemizle: the user keys are removed and the notification
            // service is stopped.
            try {
                prefs.edit().remove("user_id").remove("user_rol").remove("user_ad").apply();
                stopService(new Intent(MainActivity.this, BildirimServisi.class));
            } catch (Exception ignore) {}
        }

        @JavascriptInterface
        public String getFcmToken() {
            // Returns the stored token, or "" before the first successful fetch.
            return prefs.getString("fcm_token", "");
        }

        @JavascriptInterface
        public void bildirimKurulumAc() {
            runOnUiThread(() -> {
                try { bildirimKurulumGoster(true); } catch (Exception ignore) {}
            });
        }

        @JavascriptInterface
        public String printReceipt(String jsonData) {
            // Always returns this fixed failure JSON, pointing the page to the dialog-based
            // printing path.
            return "{\"success\":false,\"error\":\"Bluetooth kaldirildi - 'Yazici Sec & Yazdir' kullanin\"}";
        }

        @JavascriptInterface
        public String getPrinters() {
            // Always returns an empty JSON array, matching the yaziciListesi command.
            return "[]";
        }

        @JavascriptInterface
        public boolean hasBluetooth() {
            return false;
        }

        @JavascriptInterface
        public void openServerSettings() {
            runOnUiThread(() -> {
                try { showChangeIpDialog(); } catch (Exception ignore) {}
            });
        }

        @JavascriptInterface
        public void setPaperWidth(int mm) {
            try {
                btPrinter.setPaperWidth(mm);
            } catch (Exception ignore) {}
        }

        @JavascriptInterface
        public void showToast(String msg) {
            // Bridge methods run off the UI thread, so the toast is posted to it.
            runOnUiThread(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show());
        }

        // Fiş resmini oluşturup paylaşım seçicisiyle gönderir.
        @JavascriptInterface
        public void shareReceipt(String jsonData) {
            // Renders on a new thread, then turns the file path into a content URI through the
            // FileProvider authority package name + ".fileprovider". It opens a chooser with read
            // permission granted on that URI, and the provider has to cover the folder where the
            // image is written.
            new Thread(() -> {
                try {
                    String imagePath = btPrinter.createReceiptImage(MainActivity.this, jsonData);
                    if (imagePath == null) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            "Fiş oluşturulamadı", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    File file = new File(imagePath);
                    Uri uri = FileProvider.getUriForFile(MainActivity.this,
                        getPackageName() + ".fileprovider", file);
                    runOnUiThread(() -> {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/png");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, "Fiş Yazdır / Paylaş"));
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Hata: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }).start();
        }

        // Fiş resmini tek sayfalık 80 mm PDF olarak sistem yazdırma penceresine verir.
        @JavascriptInterface
        public void printWithDialog(String jsonData) {
            // Renders and decodes the receipt image on a new thread. It then builds, on the UI
            // thread, a one-page PDF sized to the image and hands it to the system print service.
            new Thread(() -> {
                try {
                    String imagePath = btPrinter.createReceiptImage(MainActivity.this, jsonData);
                    if (imagePath == null) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            "Fiş oluşturulamadı", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inMutable = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
                    if (bitmap == null) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            "Fiş resmi okunamadı", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    runOnUiThread(() -> {
                        try {
                            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                            String jobName = "OrnekGarson_Fis_" + System.currentTimeMillis();
                            // Ölçüler PDF noktası (1/72 inç) cinsindendir.
                            final int PDF_W = 226;
                            final int PDF_PAD = 8;
                            final int drawW = PDF_W - 2 * PDF_PAD;
                            float scale = (float) drawW / bitmap.getWidth();
                            final int drawH = (int) (bitmap.getHeight() * scale);
                            final int PDF_H = drawH + 2 * PDF_PAD;
                            // Kâğıt boyu bin başına inç cinsinden (80 mm genişlik).
                            PrintAttributes.MediaSize receiptSize = new PrintAttributes.MediaSize("RECEIPT_80MM",
                                "Receipt 80mm", 3149, (int) (PDF_H * 1000 / 72.0F));
                            printManager.print(jobName, new PrintDocumentAdapter() {
                                @Override
                                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                                     CancellationSignal cs, LayoutResultCallback callback,
                                                     Bundle extras) {
                                    // Reports one page and asks for a rewrite only when the
                                    // attributes changed since the last layout.
                                    if (cs.isCanceled()) {
                                        callback.onLayoutCancelled();
                                        return;
                                    }
                                    PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                        .setPageCount(1)
                                        .build();
                                    callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
                                }

                                @Override
                                public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                                                    CancellationSignal cs, WriteResultCallback callback) {
                                    if (cs.isCanceled()) {
                                        callback.onWriteCancelled();
                                        return;
                                    }
                                    // Draws the bitmap on a white page, scaled into the padded
                                    // rectangle. pdfDoc is closed in finally after both success
                                    // and failure, and any error is reported through
                                    // onWriteFailed.
                                    PdfDocument pdfDoc = new PdfDocument();
                                    try {
                                        PdfDocument.PageInfo pageInfo =
                                            new PdfDocument.PageInfo.Builder(PDF_W, PDF_H, 0).create();
                                        PdfDocument.Page page = pdfDoc.startPage(pageInfo);
                                        Canvas canvas = page.getCanvas();
                                        canvas.drawColor(Color.WHITE);
                                        RectF destRect = new RectF(PDF_PAD, PDF_PAD, PDF_PAD + drawW, PDF_PAD + drawH);
                                        canvas.drawBitmap(bitmap, null, destRect, null);
                                        pdfDoc.finishPage(page);
                                        pdfDoc.writeTo(new FileOutputStream(dest.getFileDescriptor()));
                                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                                    } catch (Exception e) {
                                        callback.onWriteFailed(e.getMessage());
                                    } finally {
                                        pdfDoc.close();
                                    }
                                }

                                // onWrite önizleme ve baskı için birden çok kez gelebilir; resim iş bitince bırakılır.
                                @Override
                                public void onFinish() {
                                    bitmap.recycle();
                                }
                            }, new PrintAttributes.Builder()
                                .setMediaSize(receiptSize)
                                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                .build());
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, "Yazdırma hatası: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Hata: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }).start();
        }

        // Genel köprü girişi: komut adı, JSON parametre ve eşzamansız yanıt için istek kimliği.
        @JavascriptInterface
        public String cagir(String ad, String jsonParametre, String istekId) {
            // Turns null arguments into "" and trims the name. Any exception becomes
            // {"ok":false,"hata":"istisna: …"}, so the page always gets JSON back.
            try {
                return kopruIsle(ad == null ? "" : ad.trim(),
                    jsonParametre == null ? "" : jsonParametre, istekId != null ? istekId : "");
            } catch (Exception e) {
                return jsonHata("istisna: " + e.getMessage());
            }
        }
    }
}
