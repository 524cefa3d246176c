package com.dradania.casiolib.application;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A server of the test on 127.0.0.1: it records each request's path and query and answers it with
 * the test's text (HTTP 200), or with HTTP 500 where the test gives null or throws.
 */
public final class LocalServer implements AutoCloseable {

    /** The test's answer to one request. */
    public interface Answer {
        String answer(String path, String body) throws Exception;
    }

    public final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;

    public LocalServer(final Answer answer) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mRequests.add(exchange.getRequestURI().toString());
            byte[] body = null;
            try {
                String text = answer.answer(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = (text == null) ? null : text.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // answered as an error
            }
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        mServer.start();
    }

    /** The address of path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** Points the loaded config's key at path on this server. */
    public void setUrl(String key, String path) throws ReflectiveOperationException {
        Field properties = CasioLibConfig.class.getDeclaredField("mProperties");
        properties.setAccessible(true);
        ((Properties) properties.get(CasioLib.getInstance().getConfig())).setProperty(key, url(path));
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
