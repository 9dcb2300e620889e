// Stand-ins for the card device (CED) and the card gateway, which can't be had here. They share one
// state: the gateway stages a transaction (CreateTransaction), the device runs it on its one test card
// (/v2/pos; nextAnswer can make it time out), and the gateway reports it (DetailsByTransportKey),
// captures the pre-authorisation and refunds the capture (Credit service). The device speaks plain HTTP on 127.0.0.1:8080, the gateway
// SOAP over TLS on 127.0.0.1:443 with the key the build makes in target/gateway.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class CardStandIns {

    /** A transaction staged at the gateway under its transport key, and what the device made of it. */
    public static class Transaction {
        public final BigDecimal amount;
        public String status = "STAGED", token, errorMessage = "", date;
        public boolean waitingForCard, cancelled;

        Transaction(BigDecimal amount) {
            this.amount = amount;
        }
    }

    /** A pre-authorisation the device approved, and its capture. */
    public static class Authorisation {
        public final BigDecimal amount;
        public BigDecimal captured, refunded = BigDecimal.ZERO;
        public String captureToken;

        Authorisation(BigDecimal amount) {
            this.amount = amount;
        }
    }

    private final String merchantName, merchantSiteId, merchantKey, serial, cardNumber, cardBrand;
    private BigDecimal available;
    /** How long the customer takes to present the card once the device runs a transaction. */
    public volatile long cardDelayMillis;
    /** How the device answers the next transaction it is asked to run; after it, it answers as run again. */
    public volatile Answer nextAnswer = Answer.AS_RUN;

    public enum Answer {
        /** The transaction's own result. */
        AS_RUN,
        /** HTTP 504, without running it. */
        HTTP_504,
        /** It runs as usual and is kept for DetailsByTransportKey, but the device answers "Response Timeout". */
        RESPONSE_TIMEOUT
    }
    public final Map<String, Transaction> transactions = new HashMap<>();
    public final Map<String, Authorisation> authorisations = new HashMap<>();
    private final HttpServer device;
    private final HttpsServer gateway;

    private CardStandIns(String[] merchant, String[] card, String keyStore) throws Exception {
        merchantName = merchant[0];
        merchantSiteId = merchant[1];
        merchantKey = merchant[2];
        serial = card[0];
        cardNumber = card[1];
        cardBrand = card[2];
        available = new BigDecimal(card[3]);
        device = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        device.setExecutor(Executors.newCachedThreadPool());
        device.createContext("/", this::handleDevice);
        device.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(tls));
        gateway.createContext("/", this::handleGateway);
        gateway.start();
    }

    /**
     * Starts the device and the gateway.
     *
     * @param merchant the merchant's name, site id and key the gateway accepts
     * @param card     the device's serial, then its test card's masked number, brand and available balance
     */
    public static CardStandIns start(String[] merchant, String[] card) throws Exception {
        return new CardStandIns(merchant, card, "target/gateway/server.p12");
    }

    public static void main(String[] args) throws Exception {
        start(new String[]{"Alreno Test", "SITE01", "KEY-1234"}, new String[]{"CED-0001", "************0026", "VISA", "500.00"});
        System.out.println("Card device stand-in on http://127.0.0.1:8080, card gateway stand-in on https://127.0.0.1:443");
    }

    public void stop() {
        device.stop(0);
        gateway.stop(0);
    }

    // The card device: its status, the cancel of the transaction it waits on, and running a staged one
    private void handleDevice(HttpExchange exchange) throws IOException {
        Map<String, String> query = PosServer.form(String.valueOf(exchange.getRequestURI().getRawQuery()));
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v1/pos") && "Status".equals(query.get("Action"))) {
            respond(exchange, "application/json", "{\"Status\":\"Online\",\"SerialNumber\":\"" + serial + "\"}");
        } else if (path.equals("/v1/pos") && "Cancel".equals(query.get("Action"))) {
            respond(exchange, "application/json", "{\"Status\":\"" + (cancel() ? "Cancelled" : "Denied") + "\"}");
        } else if (path.equals("/v2/pos")) {
            Answer answer = nextAnswer;
            nextAnswer = Answer.AS_RUN;
            if (answer == Answer.HTTP_504) {
                exchange.sendResponseHeaders(504, -1);
                exchange.close();
                return;
            }
            String result = run(query.get("TransportKey"));
            respond(exchange, "application/json", answer == Answer.AS_RUN ? result : "{\"Status\":\"FAILED\",\"ErrorMessage\":\"Response Timeout\"}");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private synchronized boolean cancel() {
        for (Transaction transaction : transactions.values()) {
            if (transaction.waitingForCard) {
                transaction.cancelled = true;
                notifyAll();
                return true;
            }
        }
        return false;
    }

    private synchronized String run(String transportKey) {
        Transaction transaction = transactions.get(transportKey);
        if (transaction == null || !transaction.status.equals("STAGED")) {
            return "{\"Status\":\"FAILED\",\"ErrorMessage\":\"Invalid Transport Key : (TransportKey Missing)\"}";
        }
        transaction.waitingForCard = true;
        long end = System.currentTimeMillis() + cardDelayMillis;
        while (!transaction.cancelled && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        transaction.waitingForCard = false;
        transaction.date = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(new Date());
        if (transaction.cancelled) {
            transaction.status = "POSCancelled";
            return "{\"Status\":\"POSCancelled\",\"ErrorMessage\":\"\"}";
        }
        if (transaction.amount.compareTo(available) > 0) {
            transaction.status = "DECLINED";
            transaction.errorMessage = "DECLINED;1012;decline Insufficient Funds";
            return "{\"Status\":\"DECLINED\",\"ErrorMessage\":\"" + transaction.errorMessage + "\"}";
        }
        available = available.subtract(transaction.amount);
        transaction.status = "APPROVED";
        transaction.token = newToken();
        authorisations.put(transaction.token, new Authorisation(transaction.amount));
        return "{\"Status\":\"APPROVED\",\"AmountApproved\":\"" + transaction.amount + "\",\"Token\":\"" + transaction.token
                + "\",\"PaymentType\":\"" + cardBrand + "\",\"TransactionDate\":\"" + transaction.date
                + "\",\"AccountNumber\":\"" + cardNumber + "\",\"AdditionalParameters\":{\"EMV\":{\"ApplicationInformation\":"
                + "{\"Aid\":\"A0000000031010\",\"ApplicationLabel\":\"" + cardBrand + " CREDIT\"},\"PINStatement\":\"PIN Verified\"}}}";
    }

    // The card gateway: one SOAP operation a request, named by the body's first element
    private void handleGateway(HttpExchange exchange) throws IOException {
        String answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            answer = operate(request);
        } catch (Exception e) {
            // A request that can't be parsed or processed comes back with HTTP 200 as a Fault
            // element in no namespace, inside Result, unlike SOAP 1.1, where a fault is a
            // soap:Fault carrying faultcode and faultstring and is sent with HTTP 500.
            answer = envelope("Fault", "<Information>" + e.getMessage() + "</Information>");
        }
        respond(exchange, "text/xml; charset=utf-8", answer);
    }

    private synchronized String operate(Document request) {
        boolean credentials = merchantName.equals(value(request, "merchantName", "MerchantName", "Name"))
                && merchantSiteId.equals(value(request, "merchantSiteId", "MerchantSiteId", "SiteID"))
                && merchantKey.equals(value(request, "merchantKey", "MerchantKey", "Key"));
        if (request.getElementsByTagNameNS("*", "CreateTransaction").getLength() > 0) {
            if (!credentials) {
                return envelope("CreateTransactionResponse", "<TransportKey/><ValidationKey/><Messages><Message>"
                        + "<Field>Credentials</Field><Information>Invalid merchant name, site id or key</Information></Message></Messages>");
            }
            String transportKey = UUID.randomUUID().toString();
            transactions.put(transportKey, new Transaction(new BigDecimal(value(request, "Amount"))));
            return envelope("CreateTransactionResponse", "<TransportKey>" + transportKey + "</TransportKey><ValidationKey>"
                    + UUID.randomUUID() + "</ValidationKey><Messages/>");
        }
        if (request.getElementsByTagNameNS("*", "DetailsByTransportKey").getLength() > 0) {
            Transaction transaction = credentials ? transactions.get(value(request, "TransportKey")) : null;
            if (transaction == null) {
                return envelope("DetailsByTransportKeyResponse", "<Status>FAILED</Status><ErrorMessage>Transaction not found</ErrorMessage>");
            }
            String card = transaction.token == null ? "" : "<Token>" + transaction.token + "</Token><PaymentType>" + cardBrand
                    + "</PaymentType><TransactionDate>" + transaction.date + "</TransactionDate><AccountNumber>" + cardNumber
                    + "</AccountNumber><AdditionalParameters><EMV><ApplicationInformation><Aid>A0000000031010</Aid><ApplicationLabel>"
                    + cardBrand + " CREDIT</ApplicationLabel></ApplicationInformation><PINStatement>PIN Verified</PINStatement></EMV></AdditionalParameters>";
            return envelope("DetailsByTransportKeyResponse", "<Status>" + transaction.status + "</Status><ErrorMessage>"
                    + transaction.errorMessage + "</ErrorMessage>" + card);
        }
        String operation = request.getElementsByTagNameNS("*", "Capture").getLength() > 0 ? "Capture" : "Refund";
        BigDecimal amount = new BigDecimal(value(request, "Amount"));
        String token = value(request, "Token");
        String refusal = !credentials ? "Invalid Credentials" : operation.equals("Capture") ? capture(token, amount) : refund(token, amount);
        if (refusal != null) {
            return envelope(operation + "Response", "<ApprovalStatus>DECLINED</ApprovalStatus><ErrorMessage>" + refusal + "</ErrorMessage>");
        }
        String newToken = operation.equals("Capture") ? authorisations.get(token).captureToken : newToken();
        return envelope(operation + "Response", "<ApprovalStatus>APPROVED</ApprovalStatus><Token>" + newToken
                + "</Token><Amount>" + amount + "</Amount><ErrorMessage/>");
    }

    // A known, uncaptured pre-authorisation is captured; what goes beyond its hold comes from the card
    private String capture(String token, BigDecimal amount) {
        Authorisation authorisation = authorisations.get(token);
        if (authorisation == null || authorisation.captured != null) {
            return "Invalid Token";
        }
        BigDecimal extra = amount.subtract(authorisation.amount);
        if (extra.compareTo(available) > 0) {
            return "Insufficient Funds";
        }
        available = available.subtract(extra);
        authorisation.captured = amount;
        authorisation.captureToken = newToken();
        return null;
    }

    // At most what remains of a capture is refunded to the card
    private String refund(String token, BigDecimal amount) {
        for (Authorisation authorisation : authorisations.values()) {
            if (token.equals(authorisation.captureToken)) {
                if (amount.signum() <= 0 || amount.compareTo(authorisation.captured.subtract(authorisation.refunded)) > 0) {
                    return "Amount exceeds the captured amount";
                }
                authorisation.refunded = authorisation.refunded.add(amount);
                available = available.add(amount);
                return null;
            }
        }
        return "Invalid Token";
    }

    private static String value(Document document, String... names) {
        for (String name : names) {
            if (document.getElementsByTagNameNS("*", name).getLength() > 0) {
                return document.getElementsByTagNameNS("*", name).item(0).getTextContent().trim();
            }
        }
        return "";
    }

    private static String envelope(String response, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + response + "><Result>" + content + "</Result></" + response + "></soap:Body></soap:Envelope>";
    }

    private static String newToken() {
        return Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 10000000000L);
    }

    private static void respond(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
