package com.example.sirrusgarson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KurulumEkraniTest {

    @Test
    public void ilkAcilistaKurulumEkrani() {
        MainActivity a = Ortak.ac();
        EditText ip = a.findViewById(R.id.ipInput);
        assertEquals("192.168.0.", ip.getText().toString());
        assertEquals("4001", ((EditText) a.findViewById(R.id.portInput)).getText().toString());
        ViewGroup kap = (ViewGroup) ip.getParent();
        Button bul = (Button) kap.getChildAt(kap.indexOfChild(a.findViewById(R.id.saveBtn)) - 1);
        assertTrue(bul.getText().toString().contains("Ağda Sunucu Bul"));
        TextView logo = (TextView) kap.getChildAt(0);
        assertEquals("", logo.getText().toString());
        assertNotNull(logo.getBackground());
        assertNull(a.findViewById(R.id.webView));
    }
}
