// Stand-in for the app's backend server, which cannot be had: the static JSON configs and HTML
// pages from the data folder, article pages, placeholder images (one solid colour per path),
// the APK download and the release that /__stub/release publishes in version.json.
package stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import stub.server.StandInServer.Req;
import stub.server.StandInServer.Resp;

class Static {
    static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";

    /** The newer release published by /__stub/release (version_code, version_name, force); null: version.json as it is. */
    static Object[] release;

    static void register() {
        StandInServer.PLAIN.put("/json/version.json", r -> {
            JSONArray a = new JSONArray(Store.data("version.json"));
            if (release != null) a.getJSONObject(0).put("version_code", release[0]).put("version_name", release[1]).put("force", release[2]);
            return a;
        });
        file("/zq/json/zqdk.json", "zqdk.json", JSON);
        file("/zq/json/reviewAndroid.json", "reviewAndroid.json", JSON);
        file("/zq/json/tb_hd2.json", "tb_hd2.json", JSON);
        file("/zq/ys.html", "ys.html", HTML);
        file("/zq/about_room.html", "about_room.html", HTML);
        StandInServer.PLAIN.put("/article.php", r -> {
            String name = r.q.getOrDefault("name", "").replace("&", "&amp;").replace("<", "&lt;");
            return new Resp(200, HTML, ("<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h3>文章: " + name
                    + "</h3><p>Stand-in article page.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        });
    }

    /** /__stub/release?code=N&name=X[&force=true]: version.json announces that release from now on. */
    static Object release(Req r) {
        release = new Object[] {Integer.parseInt(r.q.get("code")), r.q.getOrDefault("name", r.q.get("code")),
                Boolean.parseBoolean(r.q.get("force"))};
        return Resp.text(200, "OK");
    }

    static void file(String path, String name, String type) {
        StandInServer.PLAIN.put(path, r -> new Resp(200, type, Store.data(name).getBytes(StandardCharsets.UTF_8)));
    }

    /** Paths with no handler: images by extension, the APK; anything else is 404 (null). */
    static Object file(Req r) throws Exception {
        String p = r.path.toLowerCase();
        if (p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif")) {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((r.path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
            for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return new Resp(200, "image/png", b.toByteArray());
        }
        if (p.endsWith(".apk")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                z.putNextEntry(new ZipEntry("README.txt"));
                z.write("Stand-in APK download.\n".getBytes(StandardCharsets.UTF_8));
            }
            return new Resp(200, "application/vnd.android.package-archive", b.toByteArray());
        }
        return null;
    }
}
