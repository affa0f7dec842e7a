package com.mx.stubserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the icon lookup (img.example/?type=4&url=SITE, answering {"png-url": ...}) and the
 * icon files (icons.example/PATH.png). The lookup names an icon after the host of the site; every
 * icon file is a small PNG in a colour derived from its path, so the same path always gives the
 * same image. The sites looked up are kept for tests.
 */
public final class IconService implements StubServer.Handler {

    private static final int ICON_SIZE = 48;
    private static final IconService INSTANCE = new IconService();

    private final List<String> lookedUp = new ArrayList<>();

    public static void register() {
        StubServer.register("img.example", INSTANCE);
        StubServer.register("icons.example", INSTANCE);
    }

    public static IconService get() {
        return INSTANCE;
    }

    /** The site addresses whose icons were looked up, oldest first. */
    public synchronized List<String> lookedUp() {
        return new ArrayList<>(lookedUp);
    }

    @Override
    public StubServer.Response handle(StubServer.Request request) throws IOException {
        if ("img.example".equals(request.host)) {
            return lookup(request);
        }
        if (request.path.endsWith(".png")) {
            return StubServer.Response.bytes("image/png", png(request.path));
        }
        return StubServer.Response.notFound();
    }

    private StubServer.Response lookup(StubServer.Request request) {
        String site = request.param("url");
        if (!"4".equals(request.param("type")) || site == null || site.isEmpty()) {
            return StubServer.Response.json("{}");
        }
        String host;
        try {
            host = URI.create(site.trim()).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        synchronized (this) {
            lookedUp.add(site);
        }
        JsonObject answer = new JsonObject();
        if (host != null && !host.isEmpty()) {
            answer.addProperty("png-url", "http://icons.example/site/" + host + ".png");
        }
        return StubServer.Response.json(answer.toString());
    }

    /** A square PNG filled with a colour taken from the hash of the path. */
    static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        int rgb = new Color(path.hashCode() & 0xffffff).getRGB() | 0xff000000;
        for (int y = 0; y < ICON_SIZE; y++) {
            for (int x = 0; x < ICON_SIZE; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
