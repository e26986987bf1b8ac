package com.example.sirrusgarson;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Testlerin ve başlatma örneğinin ortak yardımcıları: uygulamayı Android'in yaptığı gibi açar ve
// arka plan işlerinin ana iş parçacığına bıraktıklarını işler.
final class Ortak {
    private Ortak() {}

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sirrus", Context.MODE_PRIVATE);
    }

    static MainActivity ac() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Koşul sağlanana dek (en çok 10 sn) ana döngüyü işletir.
    static boolean bekle(BooleanSupplier kosul) {
        long son = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < son) {
            shadowOf(Looper.getMainLooper()).idle();
            if (kosul.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }
}
