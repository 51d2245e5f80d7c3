/*
 * Runs a small HTTP server that turns each request under /_s_/dyn/ into a reflective call on a
 * command class. start reads the settings, binds the port and routes every path to handle. handle
 * reads the whole body, builds an HttpRequest and passes it to dispatch. dispatch resolves the
 * Class_method name, invokes the method and wraps its result, and send writes headers, status and
 * body and then closes the exchange. A shutdown hook installed when the class loads notifies the
 * registered ShutdownObservers as the JVM exits.
 */
package net.sf.torlevia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;

/**
 * The start: reads the settings and serves <code>GET|POST /_s_/dyn/&lt;Class&gt;_&lt;method&gt;</code> on the
 * configured port by calling <code>net.sf.torlevia.command.&lt;Class&gt;</code>'s public method taking an
 * HttpRequest, on a new instance.
 */
public class Proxy {
    private static final Logger logger = Logger.getLogger(Proxy.class.getName());
    private static final String DYN_PREFIX = "/_s_/dyn/";
    private static final String COMMAND_PACKAGE = "net.sf.torlevia.command.";
    /**
     * A copy-on-write list lets observers register while the shutdown hook is iterating, without a
     * ConcurrentModificationException.
     */
    private static final List<ShutdownObserver> shutdownObservers = new CopyOnWriteArrayList<ShutdownObserver>();
    /**
     * Null until start binds successfully; a non-null value is what makes a later start call
     * return at once.
     */
    private static HttpServer server;

    static {
        // Installed in the static initializer, so the hook exists as soon as the class loads, even
        // if start is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(Proxy::notifyShutdownObservers, "shutdown-observers"));
    }

    /** args[0]: the base dir (default "."), args[1]: the user data dir (default "&lt;base&gt;/userdata"). */
    public static void main(String[] args) {
        String base = args.length > 0 ? args[0] : ".";
        // Null lets Configuration.init derive the default <base>/userdata from the base dir.
        String userdata = args.length > 1 ? args[1] : null;
        start(base, userdata);
    }

    public static void registerShutdownObserver(ShutdownObserver observer) {
        shutdownObservers.add(observer);
    }

    private static void notifyShutdownObservers() {
        for (ShutdownObserver observer : shutdownObservers) {
            try {
                observer.shutdown();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Shutdown observer failed", e);
            }
        }
    }

    /** Initialises the settings and starts the HTTP server; does nothing when it already runs. */
    public static synchronized void start(String base, String userdata) {
        if (server != null) return;
        // Configuration must be initialised before getPort reads proxy.port.
        Configuration.init(base, userdata);
        int port = Configuration.getPort();
        try {
            server = HttpServer.create(new InetSocketAddress(port), 100);
        } catch (IOException e) {
            // start declares no checked exception, so the bind failure is rethrown unchecked;
            // server stays null, so a later start can try again.
            throw new UncheckedIOException("Cannot listen on port " + port, e);
        }
        // Worker threads are daemons, so request handling never holds the JVM open on exit.
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "http-worker");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // The root context receives every path; dispatch decides which ones are answered and which
        // get a 404.
        server.createContext("/", Proxy::handle);
        server.start();
        logger.info("Listening on port " + port + ", base dir " + Configuration.getBaseDir());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        HttpResponse response;
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            HttpRequest request = new HttpRequest(exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body);
            response = dispatch(exchange.getRequestURI().getPath(), request);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Request failed: " + exchange.getRequestURI(), t);
            response = new SimpleHttpResponse(500, t.getMessage() != null ? t.getMessage() : t.toString());
        }
        send(exchange, response);
    }

    private static HttpResponse dispatch(String path, HttpRequest request) throws Throwable {
        if (!path.startsWith(DYN_PREFIX)) return new SimpleHttpResponse(404, "Not found: " + path);
        // For "/_s_/dyn/Player_getStep" the command is "Player_getStep".
        String command = path.substring(DYN_PREFIX.length());
        int sep = command.indexOf('_');
        // The first underscore splits class from method, so "Player_set_x" calls method set_x on
        // Player; the pattern allows only letters, digits and underscores, which keeps dots and
        // slashes out of the class name.
        if (sep <= 0 || !command.matches("[A-Za-z0-9]+_[A-Za-z0-9_]+")) {
            return new SimpleHttpResponse(404, "Unknown command: " + command);
        }
        String className = command.substring(0, sep);
        String methodName = command.substring(sep + 1);
        Class<?> commandClass;
        Method method;
        try {
            commandClass = Class.forName(COMMAND_PACKAGE + className);
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // is an HttpRequest.
            method = commandClass.getMethod(methodName, HttpRequest.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return new SimpleHttpResponse(404, "Unknown command: " + command);
        }
        // A non-public class is reported as unknown, the same as a missing one.
        if (!Modifier.isPublic(commandClass.getModifiers())) {
            return new SimpleHttpResponse(404, "Unknown command: " + command);
        }
        Object result;
        try {
            // A static method is called with no instance; otherwise each request gets a fresh
            // instance from the no-argument constructor, so only static fields carry state across
            // requests.
            Object instance = Modifier.isStatic(method.getModifiers()) ? null
                    : commandClass.getDeclaredConstructor().newInstance();
            result = method.invoke(instance, request);
        } catch (InvocationTargetException e) {
            // Unwrapping makes the command's own exception, and its message, reach handle.
            throw e.getCause();
        }
        if (result instanceof HttpResponse) return (HttpResponse) result;
        // A void method yields null and so an empty body; any other non-response value is sent as
        // its string form.
        return new SimpleHttpResponse(result == null ? "" : String.valueOf(result));
    }

    private static void send(HttpExchange exchange, HttpResponse response) throws IOException {
        try {
            for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            byte[] data = response.getData();
            // A length of -1 tells HttpExchange that no body follows, whereas 0 would request a
            // chunked body.
            exchange.sendResponseHeaders(response.getStatus(), data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
        } finally {
            // Closing in finally releases the exchange even when writing the headers or body
            // fails.
            exchange.close();
        }
    }
}
