package com.example.sirrusgarson;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Testlerin ve başlatma örneğinin ortak yardımcıları: uygulamayı Android'in yaptığı gibi açar ve
// arka plan işlerinin ana iş parçacığına bıraktıklarını işler.
final class Ortak {
    private Ortak() {}

    static final String PORTAL = "https://patron.bulut.example/giris/";

    // Kayıtlı bulut adresi: web ekranı ağa çıkmadan açılır.
    static SharedPreferences.Editor bulut() {
        return prefs().edit().putString("server_url", PORTAL).putString("son_mod", "bulut");
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sirrus", Context.MODE_PRIVATE);
    }

    static MainActivity ac() {
        return ac(null);
    }

    static MainActivity ac(Intent niyet) {
        return Robolectric.buildActivity(MainActivity.class, niyet).setup().get();
    }

    static void isle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Web ekranındaki WebView'a verilmiş "Android" köprüsü.
    static MainActivity.WebBridge kopru(MainActivity a) {
        return (MainActivity.WebBridge) shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    // Koşul sağlanana dek (en çok 20 sn) ana döngüyü işletir.
    static boolean bekle(BooleanSupplier kosul) {
        long son = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < son) {
            isle();
            if (kosul.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    // Ana döngüyü işletip açık duran son pencereyi döndürür.
    static AlertDialog diyalog() {
        isle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    // Web ekranı açılana dek bekler; WebView'ın son yüklediği adresi döndürür.
    static String webAdresi(MainActivity a) {
        bekle(() -> a.findViewById(R.id.webView) != null);
        WebView w = a.findViewById(R.id.webView);
        return w == null ? null : shadowOf(w).getLastLoadedUrl();
    }

    // Görünüm ağacında metni içeren ilk yazı (tuşlar da TextView'dır).
    static TextView yazi(View v, String metin) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(metin)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView b = yazi(((ViewGroup) v).getChildAt(i), metin);
                if (b != null) return b;
            }
        }
        return null;
    }

    // Ağ taraması /24 ağları yoklar: yalnız loopback'i olan ağ ad alanında çalışmalı.
    static void yalnizLoopback() throws Exception {
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            assertFalse("tarama yalnız loopback ağ ad alanında: " + n, n.isUp() && !n.isLoopback());
        }
    }
}
