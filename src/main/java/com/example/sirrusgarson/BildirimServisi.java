/*
 * Runs a foreground service that keeps a WebSocket open to the server URL stored in the "sirrus"
 * preferences, parses each JSON text message and turns some events into high-priority
 * notifications. onStartCommand posts the ongoing notification and starts baglan. The socket
 * listener passes messages to mesajIsle and, on failure or close, calls yenidenBaglan, which posts
 * baglan back onto a main-thread handler. The calisiyor flag gates both reconnect methods, and
 * soketNo lets only the newest socket trigger a reconnect. mesajIsle reads the user id and role
 * from the same preferences, and bildir shows alerts on the channel made in kanallariKur, each one
 * opening MainActivity with a target page extra.
 */
package com.example.sirrusgarson;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Arka planda SirrusPay sunucusundan WebSocket ile gelen olaylari dinler ve
 * yerel bildirim olarak gosterir. Foreground service + alarm ile canli tutulur.
 * - IPTAL_TALEBI  -> yonetici modundaysa iptal-onay ekranina bildirim
 * - IPTAL_KARARI  -> isteyen_id bizse ONAY / RED bildirimi
 */
public class BildirimServisi extends Service {

    /**
     * KANAL_SABIT carries the silent ongoing notification and KANAL_UYARI the sounding alerts;
     * SABIT_ID is the id of the foreground notification.
     */
    private static final String KANAL_SABIT = "sirrus_sabit";
    private static final String KANAL_UYARI = "sirrus_uyari2";
    private static final int    SABIT_ID    = 4001;

    private WebSocket ws;
    private volatile int soketNo = 0;   // yalniz son acilan soketin kopmasi yeniden baglanir
    private OkHttpClient http;
    private Handler handler;
    /**
     * True from the first successful onStartCommand until onDestroy or a failed foreground start;
     * while it is false, baglan and yenidenBaglan return at once.
     */
    private boolean calisiyor = false;
    /**
     * Reconnect delay in ms: reset to 3000 on open and doubled after each failure up to 30000, so
     * repeated failures wait 3, 6, 12, 24, then 30 seconds.
     */
    private int yenidenDeneMs = 3000;
    /**
     * Id counter for decision notifications; the three-argument bildir increments it before use,
     * so the first one gets 5001.
     */
    private int bildirimSayac = 5000;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The main-looper handler puts all reconnect scheduling on one thread, whichever
            // thread the socket callbacks arrive on.
            handler = new Handler(Looper.getMainLooper());
            // pingInterval: bosta kalan baglantiyi acik tutar.
            http = new OkHttpClient.Builder()
                    .pingInterval(20, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            // The channels must exist before onStartCommand posts the foreground notification on
            // KANAL_SABIT.
            kanallariKur();
        } catch (Exception e) {
            // onCreate crash etmemeli
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification sabit;
        try {
            // Bildirim olusturma ve startForeground cagrisi hata verebilir; servis cokmemeli.
            sabit = new NotificationCompat.Builder(this, KANAL_SABIT)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("SirrusPay bağlı")
                    .setContentText("İptal onayı bildirimleri açık")
                    .setOngoing(true)
                    .setSilent(true)
                    .setContentIntent(acilisIntent(null))
                    .build();
        } catch (Exception e) {
            try { stopSelf(); } catch (Exception ignored) {}
            // Without a notification the service cannot enter the foreground, so it stops and asks
            // not to be restarted.
            return START_NOT_STICKY;
        }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the foreground type is passed explicitly as data sync.
                startForeground(SABIT_ID, sabit, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(SABIT_ID, sabit);
            }
        } catch (Exception e) {
            calisiyor = false;
            try { stopSelf(); } catch (Exception ignored) {}
            return START_NOT_STICKY;
        }
        try {
            // A repeated start while running opens no second socket at once; it drops any pending
            // retry and reconnects after 500 ms.
            if (!calisiyor) { calisiyor = true; baglan(); }
            else yenidenBaglan(500);
        } catch (Exception ignored) {}
        // START_STICKY: sistem servisi durdurursa yeniden baslatilir
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first makes any reconnect already posted on the handler return at
        // baglan's check.
        calisiyor = false;
        if (ws != null) { try { ws.close(1000, "kapandi"); } catch (Exception ignored) {} ws = null; }
        super.onDestroy();
    }

    /** Kullanici uygulamayi kapatinca servisi alarm ile yeniden baslat. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            Intent restart = new Intent(getApplicationContext(), BildirimServisi.class);
            restart.setPackage(getPackageName());
            // Request code 1 with FLAG_ONE_SHOT gives a single-use intent that starts this service
            // once. The RTC alarm fires about 1.5 s later on wall-clock time and does not wake the
            // device.
            PendingIntent pi = PendingIntent.getService(this, 1, restart,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am != null) am.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, pi);
        } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ================== WS dongusu ==================

    private void baglan() {
        // The base URL is read on every attempt, so a changed server_url takes effect at the next
        // reconnect; with no client or no URL it retries every 10 s.
        if (!calisiyor) return;
        if (http == null) { yenidenBaglan(10000); return; }
        SharedPreferences p = getSharedPreferences("sirrus", MODE_PRIVATE);
        String base = p.getString("server_url", "");
        if (base.isEmpty()) { yenidenBaglan(10000); return; }
        String wsUrl = base.replaceFirst("^http", "ws");

        Request req;
        try {
            // The header asks the server for the menus subprotocol; a malformed URL makes build
            // throw, which leads to a 10 s retry.
            req = new Request.Builder()
                    .url(wsUrl)
                    .header("Sec-WebSocket-Protocol", "menus")
                    .build();
        } catch (Exception e) { yenidenBaglan(10000); return; }

        // Numara iptalden once artar: iptal edilen soketin onFailure'u hemen gelse de eski numarayi gorur.
        final int no = ++soketNo;
        // The replaced socket is cancelled, and the number check below ignores its late callbacks.
        if (ws != null) { try { ws.cancel(); } catch (Exception ignored) {} }
        try {
            ws = http.newWebSocket(req, new WebSocketListener() {
                @Override public void onOpen(WebSocket webSocket, Response response) {
                    // A successful open resets the backoff, so the next drop retries after 3 s.
                    yenidenDeneMs = 3000;
                }
                @Override public void onMessage(WebSocket webSocket, String text) {
                    // Runs on OkHttp's reader thread, not the main thread.
                    mesajIsle(text);
                }
                @Override public void onFailure(WebSocket webSocket, Throwable t, Response r) {
                    // The socket that baglan() cancelled for a newer one must not reconnect again.
                    if (no != soketNo) return;
                    yenidenBaglan(yenidenDeneMs);
                    yenidenDeneMs = Math.min(yenidenDeneMs * 2, 30000);
                }
                @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                    // A normal close reconnects after the current delay without growing it.
                    if (no != soketNo) return;
                    yenidenBaglan(yenidenDeneMs);
                }
            });
        } catch (Exception e) { yenidenBaglan(10000); }
    }

    private void yenidenBaglan(long geciktirMs) {
        if (!calisiyor) return;
        if (handler == null) return;
        try {
            // Clearing every pending callback first keeps at most one baglan scheduled, so a burst
            // of failure and close events collapses into one reconnect.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override public void run() { try { baglan(); } catch (Exception ignored) {} }
            }, geciktirMs);
        } catch (Exception ignored) {}
    }

    // ================== Olay isleme ==================

    private void mesajIsle(String text) {
        try {
            // Expects {"event": ..., "data": {...}}. A missing data object becomes empty so the
            // optString reads fall back to empty strings, and malformed JSON is dropped by the
            // outer catch.
            JSONObject msg = new JSONObject(text);
            String olay = msg.optString("event", "");
            JSONObject d = msg.optJSONObject("data");
            if (d == null) d = new JSONObject();

            SharedPreferences p = getSharedPreferences("sirrus", MODE_PRIVATE);
            String benimId = p.getString("user_id", "");
            String rol = rolNorm(p.getString("user_rol", ""));
            // The role is compared after rolNorm, so "Yönetici" or "ADMİN" both count as a
            // manager.
            boolean yoneticiMi = rol.equals("admin") || rol.equals("yonetici");

            if (olay.equals("IPTAL_TALEBI")) {
                if (yoneticiMi) {
                    // Son gelen talebin id'si ve zamani saklanir.
                    String talepId = d.optString("talep_id", "");
                    // Only manager devices store the latest request id and its arrival time, under
                    // son_ws_talep_id and son_ws_talep_ts.
                    p.edit().putString("son_ws_talep_id", talepId)
                            .putLong("son_ws_talep_ts", System.currentTimeMillis())
                            .apply();
                    String metin = d.optString("masa_adi", "") + " · "
                            + d.optString("urun_adi", "") + " × "
                            + d.optString("miktar", "") + " · isteyen: "
                            + d.optString("isteyen", "");
                    // The id comes from talep_id, so a repeated event for the same request
                    // replaces its notification: "42" gives id 42, a non-numeric id gives its
                    // absolute hash, and a missing id gives 5000.
                    int talepBildirimId = 5000;
                    if (!talepId.isEmpty()) {
                        try { talepBildirimId = Integer.parseInt(talepId); }
                        catch (Exception ignored) { talepBildirimId = Math.abs(talepId.hashCode()); }
                    }
                    bildir("🔔 İptal onayı bekliyor", metin, "iptal-onay.html", talepBildirimId);
                }
            } else if (olay.equals("IPTAL_KARARI")) {
                // String.valueOf over opt makes a numeric and a string id compare alike: 17 and
                // "17" both give "17".
                String isteyenId = String.valueOf(d.opt("isteyen_id"));
                if (!benimId.isEmpty() && isteyenId.equals(benimId)) {
                    String durum = d.optString("durum", "");
                    String kim = d.optString("karar_veren", "");
                    String not = d.optString("karar_notu", "");
                    String baslik, metin;
                    // Any durum other than onaylandi or reddedildi falls to the dropped-request
                    // text, which shows the note but not who decided.
                    if (durum.equals("onaylandi")) {
                        baslik = "✅ İptal ONAYLANDI";
                        metin = d.optString("urun_adi", "") + (kim.isEmpty() ? "" : " — " + kim);
                    } else if (durum.equals("reddedildi")) {
                        baslik = "❌ İptal REDDEDİLDİ";
                        metin = d.optString("urun_adi", "") + (kim.isEmpty() ? "" : " — " + kim)
                                + (not.isEmpty() ? "" : " · Not: " + not);
                    } else {
                        baslik = "İptal talebi düştü";
                        metin = d.optString("urun_adi", "") + (not.isEmpty() ? "" : " · " + not);
                    }
                    // Decision alerts take fresh counter ids, so each stays as a separate
                    // notification.
                    bildir(baslik, metin, "garson.html");
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Folds Turkish letters to ASCII and lowercases: "ADMİN" becomes "ADMiN", then "admin".
     * Capitals are mapped before toLowerCase because lowercasing İ outside a Turkish locale yields
     * i plus a combining dot. Null gives an empty string.
     */
    private static String rolNorm(String r) {
        if (r == null) return "";
        String s = r.replace('İ','i').replace('I','i').replace('Ş','s').replace('Ğ','g')
                    .replace('Ü','u').replace('Ö','o').replace('Ç','c');
        return s.toLowerCase(Locale.ENGLISH)
                .replace('ı','i').replace('ş','s').replace('ğ','g')
                .replace('ü','u').replace('ö','o').replace('ç','c').trim();
    }

    // ================== Bildirim ==================

    private void kanallariKur() {
        // Channels exist only from API 26; before that the compat builder ignores the channel id.
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            NotificationChannel sabit = new NotificationChannel(KANAL_SABIT, "SirrusPay Bağlantı",
                    NotificationManager.IMPORTANCE_MIN);
            sabit.setShowBadge(false);
            nm.createNotificationChannel(sabit);
            // Removes any channel under the id sirrus_uyari, so alerts reach the user only through
            // KANAL_UYARI.
            try { nm.deleteNotificationChannel("sirrus_uyari"); } catch (Exception ignored) {}

            NotificationChannel uyari = new NotificationChannel(KANAL_UYARI, "İptal Onayları",
                    NotificationManager.IMPORTANCE_HIGH);
            uyari.setDescription("İptal talep ve karar bildirimleri");
            uyari.enableVibration(true);
            // The pattern alternates off and on times in ms: no initial delay, then three 300 ms
            // buzzes separated by 150 ms gaps.
            uyari.setVibrationPattern(new long[]{0, 300, 150, 300, 150, 300});
            uyari.setSound(bildirimSesiUri(), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            nm.createNotificationChannel(uyari);
        } catch (Exception ignored) {}
    }

    /** Bildirim sesi: res/raw/garson. */
    private Uri bildirimSesiUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/"
                + R.raw.garson);
    }

    private PendingIntent acilisIntent(String hedef) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (hedef != null) i.putExtra("hedef", hedef);
        // A null target uses request code 0; otherwise the target's hash keeps each page's
        // PendingIntent distinct, and FLAG_UPDATE_CURRENT refreshes the extra on a matching one.
        return PendingIntent.getActivity(this, hedef == null ? 0 : hedef.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void bildir(String baslik, String metin, String hedef) {
        bildir(baslik, metin, hedef, ++bildirimSayac);
    }

    private void bildir(String baslik, String metin, String hedef, int bildirimId) {
        try {
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, KANAL_UYARI)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle(baslik)
                    .setContentText(metin)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(metin))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(bildirimSesiUri())
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setContentIntent(acilisIntent(hedef));

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posting under an id already shown replaces that notification, and any error is
            // swallowed here so it never reaches the socket thread.
            if (nm != null) nm.notify(bildirimId, b.build());
        } catch (Exception ignored) {}
    }
}
