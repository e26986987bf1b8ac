/*
 * Yer tutucu (stand-in): restoranın kendi sunucusu, uygulamanın ağda bulup bağlandığı program, bu
 * projenin dışındadır ve burada bulunamaz. Bu sınıf onun uygulamanın çağırdığı kadarını okhttp'nin
 * MockWebServer'ı üzerinde yapar: GET /api/health 200 döner; /index.html, /garson.html ve
 * /iptal-onay.html düz sayfalardır; kökteki WebSocket (yalnız "menus" protokolüyle) bağlı uygulamaları tutar ve
 * kendisine verilen her olayı ({"event": "...", "data": {...}}), POST /olay ile gelen ya da olay()
 * ile verilen, bağlı tüm uygulamalara metin çerçevesi olarak aktarır. Yalnız 127.0.0.1'de dinler.
 */
package sunucu;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class RestoranSunucusu extends Dispatcher {

    private static final List<String> SAYFALAR = Arrays.asList("/index.html", "/garson.html", "/iptal-onay.html");

    private final MockWebServer sunucu = new MockWebServer();
    private final Set<WebSocket> baglilar = ConcurrentHashMap.newKeySet();

    // port: 4001 Restoran, 4002 Market, 4003 Muhasebe; 0 boş bir port seçer.
    public RestoranSunucusu baslat(int port) throws IOException {
        sunucu.setDispatcher(this);
        sunucu.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public String adres() {
        return "http://127.0.0.1:" + sunucu.getPort();
    }

    public void durdur() throws IOException {
        sunucu.shutdown();
    }

    // O ana dek alınan istek sayısı; her WebSocket bağlantısı bir istektir.
    public int istekSayisi() {
        return sunucu.getRequestCount();
    }

    // Olayı bağlı tüm uygulamalara gönderir; kaç uygulamaya gittiğini döndürür.
    public int olay(String json) {
        int n = 0;
        for (WebSocket ws : baglilar) if (ws.send(json)) n++;
        return n;
    }

    @Override
    public MockResponse dispatch(RecordedRequest istek) {
        String yol = istek.getPath() == null ? "" : istek.getPath();
        if (yol.equals("/") && "websocket".equalsIgnoreCase(istek.getHeader("Upgrade"))
                && "menus".equals(istek.getHeader("Sec-WebSocket-Protocol"))) {
            return new MockResponse().setHeader("Sec-WebSocket-Protocol", "menus")
                .withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response yanit) { baglilar.add(ws); }
                    @Override public void onClosing(WebSocket ws, int kod, String neden) {
                        baglilar.remove(ws);
                        ws.close(kod, null);
                    }
                    @Override public void onFailure(WebSocket ws, Throwable t, Response yanit) { baglilar.remove(ws); }
                });
        }
        if (yol.equals("/api/health")) return new MockResponse().setBody("{\"ok\":true}");
        if (SAYFALAR.contains(yol)) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!doctype html><meta charset=\"utf-8\"><title>Sirrus</title><h1>" + yol + "</h1>");
        }
        if (yol.equals("/olay") && "POST".equals(istek.getMethod())) {
            return new MockResponse().setBody("{\"iletilen\":" + olay(istek.getBody().readUtf8()) + "}");
        }
        return new MockResponse().setResponseCode(404);
    }
}
