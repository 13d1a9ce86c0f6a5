// Stand-in for the EU checkTin SOAP service, which can't be reached from here: a small HTTP server on
// 127.0.0.1 that answers the app's checkTin request. The real per-country TIN rules are not rebuilt.
package checktin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class CheckTinStandIn {

    private static final List<String> MEMBER_STATES = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE", "DK",
            "EE", "EL", "ES", "FI", "FR", "GB", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT",
            "RO", "SE", "SI", "SK");

    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";

    /** Starts the stand-in on 127.0.0.1 at port (0 for any free one); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CheckTinStandIn::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            String countryCode = request.getElementsByTagNameNS("*", "countryCode").item(0).getTextContent();
            String tinNumber = request.getElementsByTagNameNS("*", "tinNumber").item(0).getTextContent();
            if (!MEMBER_STATES.contains(countryCode)) {
                throw new IllegalArgumentException("unknown country code: " + countryCode);
            }
            if (tinNumber.isEmpty()) {
                throw new IllegalArgumentException("empty TIN");
            }
            // Every country shares this one pattern of 8 to 13 digits or capital letters, and both
            // validStructure and validSyntax get its single result, whereas the real service
            // checks a TIN's structure and its syntax separately by that country's rules.
            String valid = String.valueOf(tinNumber.matches("[0-9A-Z]{8,13}"));
            body = "<checkTinResponse xmlns=\"urn:ec.europa.eu:taxud:tin:services:checkTin:types\">"
                    + "<countryCode>" + escape(countryCode) + "</countryCode>"
                    + "<tinNumber>" + escape(tinNumber) + "</tinNumber>"
                    + "<requestDate>" + LocalDate.now() + "</requestDate>"
                    + "<validStructure>" + valid + "</validStructure>"
                    + "<validSyntax>" + valid + "</validSyntax></checkTinResponse>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ENVELOPE.replace("%s", body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
