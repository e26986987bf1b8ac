/*
 * Runs Robolectric tests on the notification path. A RestoranSunucusu on port 4004 acts as the
 * server, and BildirimServisi is started against it by way of the server_url, user_id and user_rol
 * prefs. Events pushed with sunucu.olay then show up as NotificationManager entries, and the tests
 * check their ids, texts, channels and content intents. In WebSocket tests baglan must run first,
 * because it writes the prefs before the service starts. The FcmServisi tests call the service
 * directly with no server and rely on the son_ws_talep_* prefs that the WebSocket path writes.
 */
package com.example.sirrusgarson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import sunucu.RestoranSunucusu;

@RunWith(RobolectricTestRunner.class)
public class BildirimTest {

    /**
     * Holds the server the test is currently using; sunucuKapanincaYenidenBaglanir replaces it,
     * and kapat stops whichever instance is current.
     */
    private RestoranSunucusu sunucu;
    /**
     * Set by baglan; gorevKaldirilinca sets it to null after destroying the service itself, so
     * kapat does not destroy it a second time.
     */
    private ServiceController<BildirimServisi> servis;

    @After
    public void kapat() throws Exception {
        // The service is destroyed before the server stops, and both checks skip tests that never
        // connected, such as the FCM tests.
        if (servis != null) servis.destroy();
        if (sunucu != null) sunucu.durdur();
    }

    private static NotificationManager nm() {
        // Uses the application context that Robolectric shares with the services, so notifications
        // posted by BildirimServisi or FcmServisi are visible here.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Sunucuyu açar, servisi Android'in yaptığı gibi başlatır ve WebSocket bağlanana dek bekler.
    private void baglan(String rol) throws Exception {
        // A fixed port lets sunucuKapanincaYenidenBaglanir bring up a new server at the same
        // address, so the saved server_url stays valid.
        sunucu = new RestoranSunucusu().baslat(4004);
        Ortak.prefs().edit().putString("server_url", sunucu.adres()).putString("user_id", "7")
            .putString("user_rol", rol).apply();
        // Creates the service and delivers onStartCommand with flags 0 and start id 1;
        // yenidenBaslatilinca later sends start id 2.
        servis = Robolectric.buildService(BildirimServisi.class, new Intent()).create().startCommand(0, 1);
        // MERHABA serves as a probe: the test treats a positive result from sunucu.olay as proof
        // that the service's socket is connected.
        assertTrue(Ortak.bekle(() -> sunucu.olay("{\"event\":\"MERHABA\"}") > 0));
    }

    // Olayı sunucuya verir; id'li bildirim gelene dek bekler.
    private Notification olay(String json, int id) {
        // The result of bekle is ignored; on timeout this returns null, and the caller's assertion
        // or dereference fails.
        sunucu.olay(json);
        Ortak.bekle(() -> shadowOf(nm()).getNotification(id) != null);
        return shadowOf(nm()).getNotification(id);
    }

    private static String hedef(Notification n) {
        // Reads the Intent saved inside the notification's PendingIntent, checks that it opens
        // MainActivity, and returns the page named in its hedef extra.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("hedef");
    }

    /**
     * The talep_id is sent as a string; a numeric id such as "42" becomes notification id 42,
     * while "T-9" becomes Math.abs("T-9".hashCode()).
     */
    private static String talep(String id) {
        return "{\"event\":\"IPTAL_TALEBI\",\"data\":{\"talep_id\":\"" + id + "\",\"masa_adi\":\"Masa 5\","
            + "\"urun_adi\":\"Ayran\",\"miktar\":2,\"isteyen\":\"Ali\"}}";
    }

    /**
     * Takes an Object so isteyen can be the bare number 7 or the quoted string "\"7\""; the tests
     * expect both to match the stored user_id "7".
     */
    private static String karar(Object isteyen, String durum) {
        return "{\"event\":\"IPTAL_KARARI\",\"data\":{\"isteyen_id\":" + isteyen + ",\"durum\":\"" + durum
            + "\",\"karar_veren\":\"Müdür\",\"karar_notu\":\"Hazırlandı\",\"urun_adi\":\"Ayran\"}}";
    }

    @Test
    public void servisOnPlandaBaglanir() throws Exception {
        baglan("garson");
        // The foreground notification must be ongoing, use channel sirrus_sabit and id 4001, and
        // the alert channel sirrus_uyari2 must already exist after start.
        Notification sabit = shadowOf(servis.get()).getLastForegroundNotification();
        assertEquals("sirrus_sabit", sabit.getChannelId());
        assertTrue((sabit.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(4001, shadowOf(servis.get()).getLastForegroundNotificationId());
        assertNotNull(nm().getNotificationChannel("sirrus_uyari2"));
    }

    @Test
    public void iptalTalebiYoneticiyeBildirilir() throws Exception {
        // The role is passed upper-case with a trailing space, and the test still expects manager
        // behaviour.
        baglan("YÖNETİCİ ");
        Notification n = olay(talep("42"), 42);
        assertEquals("sirrus_uyari2", n.getChannelId());
        assertEquals("🔔 İptal onayı bekliyor", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Masa 5 · Ayran × 2 · isteyen: Ali", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("iptal-onay.html", hedef(n));
        // The last request id seen over WebSocket is stored so that pushMesajiAtlanir can show
        // FcmServisi skipping the matching push.
        assertEquals("42", Ortak.prefs().getString("son_ws_talep_id", ""));
        assertNotNull(olay(talep("T-9"), Math.abs("T-9".hashCode())));
    }

    @Test
    public void iptalTalebiGarsonaGosterilmez() throws Exception {
        baglan("garson");
        // The request is sent without waiting; the decision that follows it is awaited, which
        // proves the request was already handled when id 43 is checked as absent.
        sunucu.olay(talep("43"));
        assertNotNull(olay(karar(7, "onaylandi"), 5001));      // olaylar sırayla işlenir
        assertNull(shadowOf(nm()).getNotification(43));
        assertEquals("", Ortak.prefs().getString("son_ws_talep_id", ""));
    }

    @Test
    public void iptalKarariIsteyeneBildirilir() throws Exception {
        baglan("garson");
        // Decision notifications get consecutive ids starting at 5001.
        Notification n = olay(karar(7, "onaylandi"), 5001);
        assertEquals("✅ İptal ONAYLANDI", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ayran — Müdür", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("garson.html", hedef(n));
        n = olay(karar("\"7\"", "reddedildi"), 5002);
        assertEquals("❌ İptal REDDEDİLDİ", n.extras.getString(Notification.EXTRA_TITLE));
        // The same karar_notu "Hazırlandı" is only appended after " · Not: " for a rejection; the
        // approved text omits it, and the dropped case shows it as "Ayran · Hazırlandı".
        assertEquals("Ayran — Müdür · Not: Hazırlandı", n.extras.getString(Notification.EXTRA_TEXT));
        sunucu.olay(karar(8, "onaylandi"));                   // başkasının kararı gösterilmez
        // The expected id is still 5003, so the ignored decision for user 8 used up no id.
        n = olay(karar(7, "iptal"), 5003);
        assertEquals("İptal talebi düştü", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ayran · Hazırlandı", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void sunucuKapanincaYenidenBaglanir() throws Exception {
        baglan("admin");
        sunucu.durdur();                                   // sunucu yeniden başlar, soket kopar
        // The new server binds the same port 4004 while the service is left running.
        sunucu = new RestoranSunucusu().baslat(4004);
        assertTrue(Ortak.bekle(() -> {
            // Advances the main looper one second on each try so a reconnect delayed on it can run
            // before the probe is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return sunucu.olay("{\"event\":\"MERHABA\"}") > 0;
        }));
        assertNotNull(olay(talep("44"), 44));
    }

    @Test
    public void yenidenBaslatilincaTekBaglantiKalir() throws Exception {
        baglan("admin");
        servis.startCommand(0, 2);                         // açık soket dururken ikinci başlatma
        // Twenty rounds of one second of looper time plus 100 ms of real time give any extra
        // reconnects room to happen before the request count is checked.
        for (int s = 0; s < 20; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals(2, sunucu.istekSayisi());             // bir kez yeniden bağlanır, sonra kalır
        assertNotNull(olay(talep("45"), 45));
    }

    @Test
    public void gorevKaldirilincaAlarmKapanincaSoketKapanir() throws Exception {
        baglan("garson");
        servis.get().onTaskRemoved(new Intent());
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Removing the task must schedule an RTC alarm whose PendingIntent restarts
        // BildirimServisi as a service.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(BildirimServisi.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        servis.destroy();
        servis = null;
        // After destroy, the probe reaching no socket (0) shows that the service closed its
        // connection.
        assertTrue(Ortak.bekle(() -> sunucu.olay("{\"event\":\"MERHABA\"}") == 0));
    }

    private static RemoteMessage mesaj(String... ikili) {
        Bundle b = new Bundle();
        // Reads the arguments as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, and no arguments give an empty message.
        for (int i = 0; i < ikili.length; i += 2) b.putString(ikili[i], ikili[i + 1]);
        return new RemoteMessage(b);
    }

    @Test
    public void pushMesajiBildirilir() {
        FcmServisi f = Robolectric.buildService(FcmServisi.class).create().get();
        f.onNewToken("jeton-9");
        assertEquals("jeton-9", Ortak.prefs().getString("fcm_token", ""));
        // A data-only message: title and body come from baslik and govde, tag 77 becomes the
        // notification id, and with no sayfa the target is iptal-onay.html.
        f.onMessageReceived(mesaj("baslik", "Veri", "govde", "Gövde", "tag", "77"));
        Notification n = shadowOf(nm()).getNotification(77);
        assertEquals("Veri", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gövde", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("iptal-onay.html", hedef(n));
        // With the gcm.n.* keys present, title and body come from them instead of baslik; there is
        // no tag, so id 6000 is used, and sayfa sets the target page.
        f.onMessageReceived(mesaj("gcm.n.e", "1", "gcm.n.title", "Başlık", "gcm.n.body", "Metin",
            "baslik", "Veri", "sayfa", "garson.html"));
        n = shadowOf(nm()).getNotification(6000);
        assertEquals("Başlık", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Metin", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("garson.html", hedef(n));
    }

    @Test
    public void pushMesajiAtlanir() {
        FcmServisi f = Robolectric.buildService(FcmServisi.class).create().get();
        Ortak.prefs().edit().putString("son_ws_talep_id", "78").putLong("son_ws_talep_ts", System.currentTimeMillis()).apply();
        // The tag equals a WebSocket request recorded just now, so this push is skipped; the empty
        // message that follows must not post anything either.
        f.onMessageReceived(mesaj("baslik", "Veri", "tag", "78"));
        f.onMessageReceived(mesaj());
        assertEquals(0, shadowOf(nm()).getAllNotifications().size());
        // Backdates the record by 13 seconds; the same tag is then shown, with the default title
        // Sirrus because no baslik is given.
        Ortak.prefs().edit().putLong("son_ws_talep_ts", System.currentTimeMillis() - 13000).apply();
        f.onMessageReceived(mesaj("tag", "78"));
        assertEquals("Sirrus", shadowOf(nm()).getNotification(78).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void sayfaYuklenincJetonIletilir() {
        Robolectric.buildService(FcmServisi.class).create().get().onNewToken("jeton-9");
        Ortak.bulut().apply();
        MainActivity a = Ortak.ac();
        WebView w = a.findViewById(R.id.webView);
        // Simulates the portal page finishing its load; the token saved by onNewToken must be
        // injected as the first statement of the evaluated JavaScript.
        shadowOf(w).getWebViewClient().onPageFinished(w, Ortak.PORTAL);
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().startsWith("window.SirrusFcmToken='jeton-9';"));
    }
}
