package com.example.sirrusgarson;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sunucu.RestoranSunucusu;

// Uygulamanın başlangıcı: Android'in yaptığını (Robolectric ile) yapar; yer tutucu restoran sunucusunu
// 127.0.0.1'de açar (port: -Dport, varsayılan 4001), adresini ve bir yöneticiyi kaydeder, MainActivity'yi
// başlatır, uygulamanın başlattığı BildirimServisi'ni çalıştırır ve ekranda olanı yazar.
// Test olarak toplanmaz; README'deki başlatma komutu yalnız bunu çalıştırır.
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    @Test
    public void baslat() throws Exception {
        RestoranSunucusu sunucu = new RestoranSunucusu().baslat(Integer.getInteger("port", 4001));
        Ortak.prefs().edit().putString("server_url", sunucu.adres())
            .putString("user_id", "7").putString("user_rol", "yonetici").apply();
        MainActivity a = Ortak.ac();
        Ortak.bekle(() -> a.findViewById(R.id.webView) != null || a.findViewById(R.id.statusText) != null);
        Intent servis = shadowOf(a).getNextStartedService();
        if (servis != null) Robolectric.buildService(BildirimServisi.class, servis).create().startCommand(0, 1);
        boolean bagli = servis != null && Ortak.bekle(() -> sunucu.olay("{\"event\":\"MERHABA\"}") > 0);
        WebView web = a.findViewById(R.id.webView);
        TextView durum = a.findViewById(R.id.statusText);
        System.out.println("Sunucu: " + sunucu.adres());
        System.out.println("Ekran: " + (web != null ? "activity_web" : durum != null ? "activity_setup" : "bekleme"));
        if (durum != null) System.out.println("Durum: " + durum.getText());
        if (web != null) System.out.println("WebView: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("BildirimServisi: " + (servis == null ? "başlamadı" : bagli ? "bağlı" : "bağlanamadı"));
        sunucu.durdur();
    }
}
