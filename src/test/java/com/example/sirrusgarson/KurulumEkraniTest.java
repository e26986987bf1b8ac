/*
 * Tests MainActivity's setup screen and navigation with Robolectric. With empty prefs the setup
 * form appears; saving or connecting writes last_ip, last_port and server_url. When server_url is
 * set, the web view loads address + "/index.html" or PORTAL, and an error screen with a retry
 * button appears if the server cannot be reached. RestoranSunucusu is often started on port 0, and
 * the real port is read back from its address, so a stopped server can later be restarted at the
 * same address. Further tests cover the back button, the server settings and notification setup
 * dialogs, page targets from intents, the stored server list, and the scan prefix order through
 * reflection.
 */
package com.example.sirrusgarson;

import static com.example.sirrusgarson.Ortak.PORTAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import sunucu.RestoranSunucusu;

@RunWith(RobolectricTestRunner.class)
public class KurulumEkraniTest {

    /**
     * Holds the most recently started server; tests that restart it overwrite the field so kapat
     * stops the live one.
     */
    private RestoranSunucusu sunucu;

    @After
    public void kapat() throws Exception {
        if (sunucu != null) sunucu.durdur();
    }

    private String sunucuAc(int port) throws Exception {
        // With port 0 the returned address carries the actual port, which port() extracts.
        sunucu = new RestoranSunucusu().baslat(port);
        return sunucu.adres();
    }

    private static String port(String adres) {
        return adres.substring(adres.lastIndexOf(':') + 1);
    }

    private static void yaz(MainActivity a, int id, String metin) {
        ((EditText) a.findViewById(id)).setText(metin);
    }

    private static String durum(MainActivity a) {
        return ((TextView) a.findViewById(R.id.statusText)).getText().toString();
    }

    @Test
    public void ilkAcilistaKurulumEkrani() {
        MainActivity a = Ortak.ac();
        EditText ip = a.findViewById(R.id.ipInput);
        // The IP field starts with an incomplete prefix, and the port field starts at 4001.
        assertEquals("192.168.0.", ip.getText().toString());
        assertEquals("4001", ((EditText) a.findViewById(R.id.portInput)).getText().toString());
        ViewGroup kap = (ViewGroup) ip.getParent();
        // The scan button is found by position, as the child just before saveBtn in the same
        // container.
        Button bul = (Button) kap.getChildAt(kap.indexOfChild(a.findViewById(R.id.saveBtn)) - 1);
        assertTrue(bul.getText().toString().contains("Ağda Sunucu Bul"));
        TextView logo = (TextView) kap.getChildAt(0);
        // The first child is a logo shown only as a background, with empty text.
        assertEquals("", logo.getText().toString());
        assertNotNull(logo.getBackground());
        assertNull(a.findViewById(R.id.webView));
    }

    @Test
    public void kaydetAdresleriSaklar() {
        MainActivity a = Ortak.ac();
        // Spaces around the IP are trimmed, and an empty port falls back to 4001 when the URL is
        // built.
        yaz(a, R.id.ipInput, " 10.0.0.5 ");
        yaz(a, R.id.portInput, "");
        yaz(a, R.id.vpnIpInput, "10.8.0.2");
        a.findViewById(R.id.saveBtn).performClick();
        assertEquals("10.0.0.5", Ortak.prefs().getString("last_ip", ""));
        assertEquals("4001", Ortak.prefs().getString("last_port", ""));
        assertEquals("10.8.0.2", Ortak.prefs().getString("vpn_ip", ""));
        assertEquals("http://10.0.0.5:4001", Ortak.prefs().getString("server_url", ""));
        assertTrue(durum(a).contains("Adresler kaydedildi"));
    }

    @Test
    public void kaydetEksikIpyiVeBulutAdresiniYazmaz() {
        MainActivity a = Ortak.ac();
        a.findViewById(R.id.saveBtn).performClick();        // "192.168.0." tam bir IP değil
        assertEquals("", Ortak.prefs().getString("server_url", ""));
        // When the active address is the cloud portal, saving updates last_ip but keeps
        // server_url.
        Ortak.prefs().edit().putString("server_url", PORTAL).apply();
        yaz(a, R.id.ipInput, "10.0.0.5");
        a.findViewById(R.id.saveBtn).performClick();        // aktif bulut adresi korunur
        assertEquals(PORTAL, Ortak.prefs().getString("server_url", ""));
        assertEquals("10.0.0.5", Ortak.prefs().getString("last_ip", ""));
    }

    @Test
    public void baglanSunucuyaWebiAcar() throws Exception {
        String adres = sunucuAc(0);
        MainActivity a = Ortak.ac();
        yaz(a, R.id.ipInput, "127.0.0.1");
        yaz(a, R.id.portInput, port(adres));
        // Connecting to a live server opens index.html under its address and stores that address.
        a.findViewById(R.id.connectBtn).performClick();
        assertEquals(adres + "/index.html", Ortak.webAdresi(a));
        assertEquals(adres, Ortak.prefs().getString("server_url", ""));
    }

    @Test
    public void baglanUlasilamayincaTekrarDener() throws Exception {
        String adres = sunucuAc(0);
        String port = port(adres);
        // Stopping the server gives a port that is known to be unreachable.
        sunucu.durdur();
        MainActivity a = Ortak.ac();
        yaz(a, R.id.ipInput, "");
        a.findViewById(R.id.connectBtn).performClick();
        // An empty IP is rejected before any connection attempt.
        assertEquals("IP girin", durum(a));
        yaz(a, R.id.ipInput, "127.0.0.1");
        yaz(a, R.id.portInput, port);
        a.findViewById(R.id.connectBtn).performClick();
        // The status text has two spaces after the colon.
        assertTrue(Ortak.bekle(() -> durum(a).startsWith("Ulaşılamadı:  " + adres)));
        AlertDialog d = Ortak.diyalog();
        assertEquals("Tekrar Dene", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Restarting on the same port makes the dialog's retry succeed.
        sunucuAc(Integer.parseInt(port));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(adres + "/index.html", Ortak.webAdresi(a));
    }

    @Test
    public void bulutTusuPortaliAcar() {
        MainActivity a = Ortak.ac();
        // The cloud button opens the portal and records the mode as bulut.
        a.findViewById(R.id.vpnConnectBtn).performClick();
        assertEquals(PORTAL, Ortak.webAdresi(a));
        assertEquals(PORTAL, Ortak.prefs().getString("server_url", ""));
        assertEquals("bulut", Ortak.prefs().getString("son_mod", ""));
    }

    @Test
    public void sifirlaSorupAlanlariTemizler() {
        MainActivity a = Ortak.ac();
        yaz(a, R.id.ipInput, "10.0.0.5");
        yaz(a, R.id.vpnIpInput, "10.8.0.2");
        a.findViewById(R.id.resetBtn).performClick();
        // Reset first asks for confirmation; the fields change only after the positive button and
        // a looper pass.
        assertEquals("10.0.0.5", ((EditText) a.findViewById(R.id.ipInput)).getText().toString());
        Ortak.diyalog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ortak.isle();
        assertEquals("192.168.0.", ((EditText) a.findViewById(R.id.ipInput)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.vpnIpInput)).getText().toString());
    }

    @Test
    public void agdaSunucuBulTaramaylaBulurVeGecer() throws Exception {
        Ortak.yalnizLoopback();
        String adres = sunucuAc(4002);
        Ortak.prefs().edit().putString("last_ip", "127.0.0.9").putString("last_port", "4001").apply();
        MainActivity a = Ortak.ac();
        Ortak.yazi(a.findViewById(R.id.saveBtn).getRootView(), "Ağda Sunucu Bul").performClick();
        AlertDialog d = Ortak.diyalog();
        // Waits until the scan dialog shows a row whose text is the server address, then clicks
        // it.
        assertTrue(Ortak.bekle(() -> Ortak.yazi(d.getWindow().getDecorView(), adres) != null));
        Ortak.yazi(d.getWindow().getDecorView(), adres).performClick();
        assertEquals(adres + "/index.html", Ortak.webAdresi(a));
        assertEquals("127.0.0.1", Ortak.prefs().getString("last_ip", ""));
        assertEquals("4002", Ortak.prefs().getString("last_port", ""));
        // The chosen server is stored first in the list under the name Market.
        assertTrue(Ortak.prefs().getString("sunucular", "").startsWith("Market|" + adres));
    }

    @Test
    public void kayitliSunucuylaAcilis() throws Exception {
        String adres = sunucuAc(0);
        Ortak.prefs().edit().putString("server_url", adres).apply();
        // A saved server address opens its index.html directly on launch.
        assertEquals(adres + "/index.html", Ortak.webAdresi(Ortak.ac()));
        sunucu.durdur();
        MainActivity a = Ortak.ac();
        assertTrue(Ortak.bekle(() -> a.findViewById(R.id.statusText) != null));
        View kok = a.findViewById(R.id.statusText).getRootView();
        // A new activity against the stopped server shows the error text in the colour 0xFF7F1D1D,
        // with a retry button.
        assertEquals(0xFF7F1D1D, Ortak.yazi(kok, "Sunucuya ulaşılamadı:  " + adres).getCurrentTextColor());
        TextView tekrar = Ortak.yazi(kok, "Tekrar Dene");
        sunucuAc(Integer.parseInt(port(adres)));
        tekrar.performClick();
        assertEquals(adres + "/index.html", Ortak.webAdresi(a));
        Ortak.bulut().apply();
        // Cloud prefs override the saved local address and open the portal.
        assertEquals(PORTAL, Ortak.webAdresi(Ortak.ac()));
    }

    @Test
    public void zamanAsimiVeSayfaHatasiAyaraBirKezAlir() {
        Ortak.bulut().apply();
        MainActivity a = Ortak.ac();
        // Fifteen seconds of looper time without a page load bring up the timeout error screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        View kok = a.findViewById(R.id.statusText).getRootView();
        assertNotNull(Ortak.yazi(kok, "Sunucu yanıt vermedi:  " + PORTAL));
        assertNotNull(Ortak.yazi(kok, "Tekrar Dene"));
        a.findViewById(R.id.vpnConnectBtn).performClick();
        WebView w = a.findViewById(R.id.webView);
        // A load error on the reopened web view shows the unreachable screen.
        shadowOf(w).getWebViewClient().onReceivedError(w, -2, "yok", PORTAL);
        Ortak.isle();
        assertNotNull(Ortak.yazi(a.findViewById(R.id.statusText).getRootView(), "Sunucuya ulaşılamadı:  " + PORTAL));
        ((TextView) a.findViewById(R.id.statusText)).setText("ilk");
        shadowOf(w).getWebViewClient().onReceivedError(w, -2, "yok", PORTAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The second error and another 15 seconds leave the status text "ilk" untouched, so the
        // error screen was not built again.
        assertEquals("ilk", ((TextView) a.findViewById(R.id.statusText)).getText().toString());
    }

    @Test
    public void geriTusu() {
        Ortak.bulut().apply();
        MainActivity a = Ortak.ac();
        WebView w = a.findViewById(R.id.webView);
        shadowOf(w).setCanGoBack(true);
        a.onBackPressed();
        // When the web view can go back, the back button calls goBack once instead of opening a
        // dialog.
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        shadowOf(w).setCanGoBack(false);
        a.onBackPressed();
        AlertDialog d = Ortak.diyalog();
        assertEquals("İptal", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(a.isFinishing());
        // With no history, back opens a dialog; only its neutral button finishes the activity.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ortak.isle();
        assertTrue(a.isFinishing());
        Ortak.prefs().edit().clear().apply();
        MainActivity kurulum = Ortak.ac();
        // On the setup screen, reached by clearing the prefs, back finishes the activity at once.
        kurulum.onBackPressed();
        assertTrue(kurulum.isFinishing());
    }

    @Test
    public void sunucuAyarlariDiyalogu() throws Exception {
        String adres = sunucuAc(0);
        Ortak.bulut()
            .putString("last_ip", "127.0.0.1").putString("last_port", port(adres)).apply();
        MainActivity a = Ortak.ac();
        WebView w = a.findViewById(R.id.webView);
        a.onBackPressed();
        // The positive button of the back dialog opens the server settings dialog, whose dlgYenile
        // reloads the web view.
        Ortak.diyalog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // "Sunucu Ayarları"
        Ortak.diyalog().findViewById(R.id.dlgYenile).performClick();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        MainActivity.WebBridge k = Ortak.kopru(a);
        k.openServerSettings();
        Ortak.isle();
        // The settings dialog shows the saved local IP and port.
        assertEquals("127.0.0.1:" + port(adres),
            ((TextView) Ortak.diyalog().findViewById(R.id.dlgYerelIp)).getText().toString());
        Ortak.diyalog().findViewById(R.id.dlgYerel).performClick();
        // Choosing local loads the saved local server and records the mode as yerel; the bridge is
        // fetched again after the switch.
        assertTrue(Ortak.bekle(() -> (adres + "/index.html").equals(Ortak.webAdresi(a))));
        assertEquals("yerel", Ortak.prefs().getString("son_mod", ""));
        k = Ortak.kopru(a);
        k.openServerSettings();
        Ortak.isle();
        Ortak.diyalog().findViewById(R.id.dlgVpn).performClick();
        assertEquals(PORTAL, Ortak.webAdresi(a));
        k.openServerSettings();
        Ortak.isle();
        // The edit button returns to the setup form.
        Ortak.diyalog().findViewById(R.id.dlgDuzenle).performClick();
        assertNotNull(a.findViewById(R.id.ipInput));
    }

    @Test
    public void bildirimHedefiniAcar() throws Exception {
        String adres = sunucuAc(0);
        Ortak.prefs().edit().putString("server_url", adres).apply();
        // The hedef extra of the launch intent picks the page.
        MainActivity a = Ortak.ac(new Intent().putExtra("hedef", "garson.html"));
        assertEquals(adres + "/garson.html", Ortak.webAdresi(a));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Ortak.webAdresi(c.get());
        // A later intent with the sayfa extra also changes the page of a running activity.
        c.newIntent(new Intent().putExtra("sayfa", "iptal-onay.html"));
        assertEquals(adres + "/iptal-onay.html", Ortak.webAdresi(c.get()));
    }

    @Test
    public void bildirimKurulumDiyalogu() {
        // The manufacturer decides what the setup dialog shows: for Xiaomi it names the phone, and
        // kurArkaPlan opens an activity in com.miui.securitycenter.
        ShadowBuild.setManufacturer("Xiaomi");
        Ortak.bulut().apply();
        MainActivity a = Ortak.ac();
        MainActivity.WebBridge k = Ortak.kopru(a);
        k.setUserInfo("7", "garson", "Ali");
        Ortak.isle();
        AlertDialog d = Ortak.diyalog();
        assertTrue(((TextView) d.findViewById(R.id.kurMarka)).getText().toString().startsWith("Telefon: Xiaomi"));
        d.findViewById(R.id.kurArkaPlan).performClick();
        assertEquals("com.miui.securitycenter", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        d.findViewById(R.id.kurAyar).performClick();
        Intent ayar = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", ayar.getAction());
        // kurAyar opens the app details settings for this package.
        assertEquals("package:com.example.sirrusgarson", ayar.getDataString());
        d.findViewById(R.id.kurTamam).performClick();
        assertFalse(d.isShowing());
        k.setUserInfo("7", "garson", "Ali");
        Ortak.isle();
        // Saving the same user again does not show the dialog a second time, but bildirimKurulumAc
        // opens it on request.
        assertNull(Ortak.diyalog());
        k.bildirimKurulumAc();
        Ortak.isle();
        assertNotNull(Ortak.diyalog());
    }

    // ─── Kurallar ───────────────────────────────────────────────────────

    @Test
    public void sunucuListesiGocuVeKopruKomutlari() {
        Ortak.bulut()
            .putString("last_ip", "10.0.0.5").putString("last_port", "4003").apply();
        MainActivity a = Ortak.ac();
        // On first launch the cloud portal and the saved last_ip and last_port are turned into a
        // two-entry list; port 4003 is named Muhasebe.
        assertEquals("Bulut Portal|" + PORTAL + "\nMuhasebe|http://10.0.0.5:4003",
            Ortak.prefs().getString("sunucular", ""));
        MainActivity.WebBridge k = Ortak.kopru(a);
        // Adding an existing URL moves it to the front; the '|' in the name becomes a space
        // because '|' separates name and URL.
        k.cagir("sunucuEkle", "{\"url\":\"http://10.0.0.5:4003\",\"ad\":\"Ka|sa\"}", "");
        // A new URL without a name is stored as Market at the front, trailing slash kept.
        k.cagir("sunucuEkle", "{\"url\":\"http://10.0.0.6:4002/\"}", "");
        assertEquals("Market|http://10.0.0.6:4002/\nKa sa|http://10.0.0.5:4003\nBulut Portal|" + PORTAL,
            Ortak.prefs().getString("sunucular", ""));
        k.cagir("sunucuSil", "{\"url\":\"http://10.0.0.5:4003\"}", "");
        assertEquals("Market|http://10.0.0.6:4002/\nBulut Portal|" + PORTAL, Ortak.prefs().getString("sunucular", ""));
        // Selecting a URL copies its host and port into last_ip and last_port.
        k.cagir("sunucuSec", "{\"url\":\"http://10.0.0.6:4002/\"}", "");
        Ortak.isle();
        assertEquals("10.0.0.6", Ortak.prefs().getString("last_ip", ""));
        assertEquals("4002", Ortak.prefs().getString("last_port", ""));
        // With the non-numeric port "abc", server_url still changes but last_ip keeps its previous
        // value.
        k.cagir("sunucuSec", "{\"url\":\"http://10.0.0.7:abc\"}", "");
        Ortak.isle();
        assertEquals("http://10.0.0.7:abc", Ortak.prefs().getString("server_url", ""));
        assertEquals("10.0.0.6", Ortak.prefs().getString("last_ip", ""));
    }

    @Test
    public void taramaOnEkSirasi() throws Exception {
        // Reads the private static onEkListesi by reflection; it takes interface name and IP
        // pairs, the stored server list, the server URL, a saved IP and an int.
        Method m = MainActivity.class.getDeclaredMethod("onEkListesi",
            String[][].class, String.class, String.class, String.class, int.class);
        m.setAccessible(true);
        String[][] arayuzler = {{"rmnet0", "10.1.2.3"}, {"eth0", "172.15.0.4"}, {"p2p0", "172.16.0.9"},
            {"wlan0", "192.168.1.5"}, {"tun0", "10.9.0.1"}};
        // Expected order: wlan0 first, then p2p0, eth0, tun0 and rmnet0, each cut to its first
        // three octets.
        assertArrayEquals(new String[]{"192.168.1.", "172.16.0.", "172.15.0.", "10.9.0.", "10.1.2."},
            (String[]) m.invoke(null, arayuzler, "", "", "", 0));
        // With no interfaces, the server URL's prefix comes first, then the other list entry's
        // prefix, then the saved IP's; the "bozuk" line adds nothing.
        assertArrayEquals(new String[]{"10.0.0.", "10.0.5.", "192.168.7."},
            (String[]) m.invoke(null, new String[0][], "A|http://10.0.5.2:4001\nbozuk\nB|http://10.0.0.3:4002",
                "http://10.0.0.3:4001/", "192.168.7.9", 0));
        // With the last argument 1 and a two-octet saved IP, only wlan0's prefix is returned.
        assertArrayEquals(new String[]{"192.168.1."}, (String[]) m.invoke(null, arayuzler, "", "", "192.168.", 1));
    }
}
