// Stand-in for the restaurant's POS message server, which can't be had here: plain HTTP with the
// helper check and configuration, a token endpoint, and GraphQL executed for real (graphql-java) on a
// schema with just the fields the app asks. Its data comes from stubs/pos-data.json.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import graphql.ExceptionWhileDataFetching;
import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLError;
import graphql.language.EnumValue;
import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLScalarType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosServer {

    private static final String SCHEMA = String.join("\n",
            "scalar DateTime",
            "type Query { getUser(pin: String!): User",
            "  getTickets(start: DateTime, end: DateTime, isClosed: Boolean): [Ticket]",
            "  getTicket(id: Int!): Ticket }",
            "type Mutation { registerTerminal(terminal: String!, department: String!, user: String!, ticketType: String!): String",
            "  loadTerminalTicket(terminalId: String!, ticketId: String!): Ticket",
            "  addCalculationToTerminalTicket(terminalId: String!, calculationName: String!, amount: Float!): Ticket",
            "  payTerminalTicket(terminalId: String!, paymentTypeName: String!, amount: Float!, executePaymentProcessors: String): Payment",
            "  closeTerminalTicket(terminalId: String!): String",
            "  postTicketRefreshMessage(id: Int!): RefreshMessage }",
            "type User { name: String, userRole: UserRole }",
            "type UserRole { name: String }",
            "type Ticket { id: Int, uid: String, type: String, number: String, note: String, date: DateTime,",
            "  totalAmount: Float, remainingAmount: Float, calculations: [Calculation], entities: [Entity],",
            "  orders: [Order], tags: [TicketTag], states: [State] }",
            "type Calculation { name: String, calculationAmount: Float }",
            "type Entity { id: Int, typeId: Int, type: String, name: String }",
            "type Order { id: Int, uid: String, name: String, productId: Int, quantity: Float, portion: String, price: Float,",
            "  priceTag: String, date: DateTime, lastUpdateDate: DateTime, number: Int, user: String, calculatePrice: Boolean,",
            "  decreaseInventory: Boolean, increaseInventory: Boolean, locked: Boolean, disablePortionSelection: Boolean,",
            "  tags: [OrderTag], states: [State] }",
            "type OrderTag { tagName: String, tag: String, price: Float, quantity: Int, rate: Float, userId: Int }",
            "type TicketTag { tagName: String, tag: String }",
            "type State { state: String, stateName: String, stateValue: String }",
            "type Payment { ticketId: Int, amount: Float, remainingAmount: Float }",
            "type RefreshMessage { id: Int }");

    private final HttpServer http;
    private final GraphQL graphQL;
    private final Map<String, Object> data;
    private final List<Map<String, Object>> tickets;
    /**
     * Tokens are only ever added here, so each one stays valid until the server stops. The token
     * answer still gives expires_in as 86399 seconds, which under OAuth 2.0 is the token's
     * lifetime.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Object>> terminals = new HashMap<>();

    @SuppressWarnings("unchecked")
    private PosServer(int port, Path dataFile) throws Exception {
        data = (Map<String, Object>) toJava(new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
        tickets = (List<Map<String, Object>>) data.get("tickets");
        graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(SCHEMA), RuntimeWiring.newRuntimeWiring()
                .scalar(GraphQLScalarType.newScalar().name("DateTime").coercing(new DateTimeCoercing()).build())
                .type("Query", type -> type
                        .dataFetcher("getUser", this::getUser)
                        .dataFetcher("getTickets", this::getTickets)
                        .dataFetcher("getTicket", env -> ticketView(ticket(env.<Integer>getArgument("id")))))
                .type("Mutation", type -> type
                        .dataFetcher("registerTerminal", this::registerTerminal)
                        .dataFetcher("loadTerminalTicket", this::loadTerminalTicket)
                        .dataFetcher("addCalculationToTerminalTicket", this::addCalculation)
                        .dataFetcher("payTerminalTicket", this::payTerminalTicket)
                        .dataFetcher("closeTerminalTicket", this::closeTerminalTicket)
                        .dataFetcher("postTicketRefreshMessage", env -> map("id", env.getArgument("id"))))
                .build())).build();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the port (0: any free one) with the data file's users, settings and tickets. */
    public static PosServer start(int port, Path dataFile) throws Exception {
        return new PosServer(port, dataFile);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        PosServer server = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/pos-data.json"));
        System.out.println("POS message server stand-in on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The ticket as the server holds it now: its orders, calculations, payments, totals and whether it is closed. */
    public synchronized Map<String, Object> ticketState(int id) {
        Map<String, Object> view = ticketView(ticket(id));
        view.put("isClosed", Boolean.TRUE.equals(view.get("isClosed")));
        return view;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            respond(exchange, 400, "\"" + e.getMessage() + "\"");
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().toLowerCase(Locale.US);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        if (path.equals("/api/helper/") || path.equals("/api/helper")) {
            if (method.equals("GET")) {
                respond(exchange, 200, "\"Helper is running\"");
            } else if ("baseconfig".equals(form(body).get("query"))) {
                respond(exchange, 200, new JSONArray()
                        .put(new JSONObject().put("TicketType", names("ticketTypes")))
                        .put(new JSONObject().put("Terminal", names("terminals")))
                        .put(new JSONObject().put("Department", names("departments"))).toString());
            } else {
                respond(exchange, 400, "\"Unknown query\"");
            }
        } else if (path.equals("/token") && method.equals("POST")) {
            // Only grant_type is checked, so any username and password, or none, get a token.
            // OAuth 2.0's password grant requires both and refuses the request when they are
            // wrong.
            if (!"password".equals(form(body).get("grant_type"))) {
                respond(exchange, 400, new JSONObject().put("error", "unsupported_grant_type").toString());
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            respond(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer")
                    .put("expires_in", 86399).toString());
        } else if (path.equals("/api/graphql") && method.equals("POST")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // A bare token without the Bearer scheme is accepted as well, because only a leading
            // "Bearer " is stripped. OAuth 2.0 bearer usage requires the Bearer scheme in the
            // Authorization header and matches the scheme name without regard to case.
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                respond(exchange, 401, new JSONObject().put("Message", "Authorization has been denied for this request.").toString());
                return;
            }
            ExecutionResult result = graphQL.execute(ExecutionInput.newExecutionInput(new JSONObject(body).getString("query")).build());
            if (result.getErrors().isEmpty()) {
                respond(exchange, 200, new JSONObject(result.toSpecification()).toString());
                return;
            }
            JSONArray errors = new JSONArray();
            for (GraphQLError error : result.getErrors()) {
                String message = error.getMessage(), reason = message;
                if (error instanceof ExceptionWhileDataFetching) {
                    message = "Error trying to resolve " + error.getPath().get(error.getPath().size() - 1) + ".";
                    reason = ((ExceptionWhileDataFetching) error).getException().getMessage();
                }
                errors.put(new JSONObject().put("Message", message).put("InnerException", new JSONObject().put("Message", reason)));
            }
            respond(exchange, 400, new JSONObject().put("errors", errors).toString());
        } else {
            respond(exchange, 404, "\"Not found\"");
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The name=value pairs of a form body or a query string, decoded. */
    static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private JSONArray names(String key) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object name : (List<?>) data.get(key)) {
            array.put(new JSONObject().put("Name", name));
        }
        return array;
    }

    private Object getUser(DataFetchingEnvironment env) {
        for (Map<String, Object> user : list(data, "users")) {
            if (user.get("pin").equals(env.getArgument("pin"))) {
                return map("name", user.get("name"), "userRole", map("name", user.get("role")));
            }
        }
        return map("name", "*", "userRole", map("name", ""));
    }

    private Object getTickets(DataFetchingEnvironment env) {
        Date end = env.getArgument("end");
        Boolean isClosed = env.getArgument("isClosed");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> ticket : tickets) {
            boolean closed = Boolean.TRUE.equals(ticket.get("isClosed"));
            if ((isClosed == null || isClosed == closed) && (end == null || !parseDate((String) ticket.get("date")).after(end))) {
                found.add(ticketView(ticket));
            }
        }
        return found;
    }

    private Object registerTerminal(DataFetchingEnvironment env) {
        for (String[] check : new String[][]{{"terminals", "terminal", "Terminal"}, {"departments", "department", "Department"},
                {"ticketTypes", "ticketType", "Ticket type"}}) {
            if (!((List<?>) data.get(check[0])).contains(env.<String>getArgument(check[1]))) {
                throw new IllegalArgumentException(check[2] + " not found");
            }
        }
        if (list(data, "users").stream().noneMatch(user -> user.get("name").equals(env.getArgument("user")))) {
            throw new IllegalArgumentException("User not found");
        }
        String id = UUID.randomUUID().toString();
        terminals.put(id, new HashMap<>(env.getArguments()));
        return id;
    }

    private Map<String, Object> terminal(DataFetchingEnvironment env) {
        Map<String, Object> terminal = terminals.get(env.<String>getArgument("terminalId"));
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal not found");
        }
        return terminal;
    }

    private Map<String, Object> loadedTicket(DataFetchingEnvironment env) {
        Object id = terminal(env).get("ticket");
        if (id == null) {
            throw new IllegalArgumentException("No ticket is loaded on the terminal");
        }
        return ticket((Integer) id);
    }

    private Object loadTerminalTicket(DataFetchingEnvironment env) {
        Map<String, Object> terminal = terminal(env);
        Map<String, Object> ticket = ticket(Integer.parseInt(env.getArgument("ticketId")));
        if (Boolean.TRUE.equals(ticket.get("isClosed"))) {
            throw new IllegalArgumentException("Ticket is closed");
        }
        terminal.put("ticket", ticket.get("id"));
        return ticketView(ticket);
    }

    private Object addCalculation(DataFetchingEnvironment env) {
        Map<String, Object> ticket = loadedTicket(env);
        String name = env.getArgument("calculationName");
        if (!((List<?>) data.get("calculationTypes")).contains(name)) {
            throw new IllegalArgumentException("Calculation not found");
        }
        List<Map<String, Object>> calculations = list(ticket, "calculations");
        calculations.removeIf(calculation -> calculation.get("name").equals(name));
        calculations.add(map("name", name, "amount", env.getArgument("amount")));
        return ticketView(ticket);
    }

    private Object payTerminalTicket(DataFetchingEnvironment env) {
        Map<String, Object> ticket = loadedTicket(env);
        String paymentType = env.getArgument("paymentTypeName");
        if (!((List<?>) data.get("paymentTypes")).contains(paymentType)) {
            throw new IllegalArgumentException("Payment type not found");
        }
        list(ticket, "payments").add(map("paymentType", paymentType, "amount", env.getArgument("amount")));
        return map("ticketId", ticket.get("id"), "amount", env.getArgument("amount"), "remainingAmount", remaining(ticket));
    }

    private Object closeTerminalTicket(DataFetchingEnvironment env) {
        Map<String, Object> ticket = loadedTicket(env);
        terminal(env).remove("ticket");
        if (remaining(ticket).signum() <= 0) {
            ticket.put("isClosed", true);
            return "Ticket closed";
        }
        return "Ticket saved";
    }

    private Map<String, Object> ticket(int id) {
        for (Map<String, Object> ticket : tickets) {
            if (((Number) ticket.get("id")).intValue() == id) {
                return ticket;
            }
        }
        throw new IllegalArgumentException("Ticket not found");
    }

    // An order line is price x quantity plus each tag's price x quantity; orders that don't calculate count nothing
    private static BigDecimal total(Map<String, Object> ticket) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> order : list(ticket, "orders")) {
            if (Boolean.TRUE.equals(order.get("calculatePrice"))) {
                total = total.add(times(order.get("price"), order.get("quantity")));
                for (Map<String, Object> tag : list(order, "tags")) {
                    total = total.add(times(tag.get("price"), tag.get("quantity")));
                }
            }
        }
        for (Map<String, Object> calculation : list(ticket, "calculations")) {
            total = total.add(decimal(calculation.get("amount")));
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal remaining(Map<String, Object> ticket) {
        BigDecimal remaining = total(ticket);
        for (Map<String, Object> payment : list(ticket, "payments")) {
            remaining = remaining.subtract(decimal(payment.get("amount")));
        }
        return remaining.setScale(2, RoundingMode.HALF_UP);
    }

    private static Map<String, Object> ticketView(Map<String, Object> ticket) {
        Map<String, Object> view = new LinkedHashMap<>(ticket);
        List<Map<String, Object>> calculations = new ArrayList<>();
        for (Map<String, Object> calculation : list(ticket, "calculations")) {
            calculations.add(map("name", calculation.get("name"), "calculationAmount", calculation.get("amount")));
        }
        view.put("calculations", calculations);
        view.put("totalAmount", total(ticket));
        view.put("remainingAmount", remaining(ticket));
        view.put("date", parseDate((String) ticket.get("date")));
        view.putIfAbsent("tags", new ArrayList<>());
        view.putIfAbsent("states", new ArrayList<>());
        return view;
    }

    private static BigDecimal decimal(Object number) {
        return new BigDecimal(number.toString());
    }

    private static BigDecimal times(Object price, Object quantity) {
        return decimal(price).multiply(decimal(quantity));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        return (List<Map<String, Object>>) map.get(key);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Object toJava(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : iterable(((JSONObject) json).keys())) {
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json;
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        return () -> iterator;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date parseDate(String date) {
        try {
            return dateFormat().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date: " + date);
        }
    }

    /** Dates go out as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; the bare word Date stands for now. */
    private static class DateTimeCoercing implements Coercing<Date, String> {
        @Override
        public String serialize(Object date) {
            return dateFormat().format((Date) date);
        }

        @Override
        public Date parseValue(Object input) {
            return parseDate(input.toString());
        }

        @Override
        public Date parseLiteral(Object input) {
            if (input instanceof EnumValue && ((EnumValue) input).getName().equals("Date")) {
                return new Date();
            }
            if (input instanceof StringValue) {
                return parseDate(((StringValue) input).getValue());
            }
            throw new graphql.schema.CoercingParseLiteralException("Expected a date or Date");
        }
    }
}
