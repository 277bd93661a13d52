/*
 * Checks that a URL in a message gets a preview built from the page's Open Graph tags. A local
 * `HttpServer` serves one HTML page whose `<title>` differs from its `og:title`. Bob posts a
 * message containing the URL before the chat is launched. The test then waits for the row's
 * preview to appear and compares its title and description with the tag values.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class LinkPreviewTest {

    @Test
    public void aLinkInAMessageShowsThePagesPreview() throws Exception {
        // A page on this machine with Open Graph tags.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/tides", exchange -> {
            byte[] page = ("<html><head><title>Plain title</title>"
                    + "<meta property=\"og:title\" content=\"Tide tables\"/>"
                    + "<meta property=\"og:description\" content=\"When the sea comes and goes\"/>"
                    + "</head><body>Tides</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The declared length equals the body's byte count, so the response is sent with a
            // fixed `Content-Length`.
            exchange.sendResponseHeaders(200, page.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        site.start();
        try {
            // The chosen port is read back from the bound address.
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/tides";
            // The post is made between `prepare` and `launch`, so the message already exists when
            // the chat first shows.
            Chat chat = Chat.prepare("Lobby");
            chat.bobPosts("Have a look " + url);
            chat.launch();

            View row = chat.rowShowing("Have a look");
            // The preview container starts hidden and becomes visible once the page has been read.
            Backend.waitFor(() -> row.findViewById(R.id.website_content).getVisibility() == View.VISIBLE);
            // Expecting "Tide tables" rather than "Plain title" shows that `og:title` wins over
            // the HTML title.
            assertEquals("Tide tables", ((TextView) row.findViewById(R.id.website_title)).getText().toString());
            assertEquals("When the sea comes and goes", ((TextView) row.findViewById(R.id.website_description)).getText().toString());
        } finally {
            // Stopping in `finally` with no delay releases the port even when an assertion fails.
            site.stop(0);
        }
    }
}
