// Stand-in for Gmail's server (gmail.googleapis.com): a small local HTTP server serving
// users.messages.send the way the Gmail Java client uploads a raw message (resumable upload).
// Each accepted message is kept as <id>.eml in an outbox folder. Used by tests and by hand, not by
// the app on a device; the app is pointed at it with -Dgmail.root.url=http://127.0.0.1:<port>/ .
// Run: java gmailstub.GmailServer <port> <outbox folder> <mailbox,mailbox,...> [max message bytes]
package gmailstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GmailServer
{
    /** Gmail's limit for a message uploaded through the API. */
    public static final long DEFAULT_MAX_MESSAGE_BYTES = 35L * 1024 * 1024;

    private static final String SEND_PATH_PATTERN = "/upload/gmail/v1/users/[^/]+/messages/send";
    /** Prefix of the tokens that the GoogleAuthUtil stand-in hands out. */
    private static final String STUB_TOKEN_PREFIX = "stub-token:";

    private final HttpServer server;
    private final File outbox;
    private final Set<String> mailboxes = new HashSet<>();
    private final long maxMessageBytes;
    /** Open resumable uploads by upload id. */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicLong nextMessageId = new AtomicLong(System.currentTimeMillis() << 20);

    private static class Upload
    {
        final String token;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String token)
        {
            this.token = token;
        }
    }

    public GmailServer(int port, File outbox, Collection<String> mailboxes) throws IOException
    {
        this(port, outbox, mailboxes, DEFAULT_MAX_MESSAGE_BYTES);
    }

    /**
     * @param port 0 picks a free port, see getPort
     * @param mailboxes the addresses whose mail this server sends, case ignored
     */
    public GmailServer(int port, File outbox, Collection<String> mailboxes, long maxMessageBytes)
            throws IOException
    {
        this.outbox = outbox;
        for (String mailbox : mailboxes)
        {
            this.mailboxes.add(mailbox.trim().toLowerCase(Locale.ROOT));
        }
        this.maxMessageBytes = maxMessageBytes;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() throws IOException
    {
        Files.createDirectories(outbox.toPath());
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestURI().getPath().matches(SEND_PATH_PATTERN)
                    || !"resumable".equals(query.get("uploadType")))
            {
                sendError(exchange, 404, "Not Found", "notFound", "NOT_FOUND");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || authorization.substring(7).trim().isEmpty())
            {
                sendError(exchange, 401, "Request is missing required authentication credential.",
                        "required", "UNAUTHENTICATED");
                return;
            }
            String uploadId = query.get("upload_id");
            if ("POST".equals(method) && uploadId == null)
            {
                startUpload(exchange, authorization.substring(7).trim());
            }
            else if ("PUT".equals(method) && uploadId != null)
            {
                receiveChunk(exchange, uploadId, body);
            }
            else
            {
                sendError(exchange, 404, "Not Found", "notFound", "NOT_FOUND");
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /**
     * The initiation request: answers 200 with the upload URL in Location, or 413 when the declared
     * message length (X-Upload-Content-Length) is over the limit.
     */
    private void startUpload(HttpExchange exchange, String token) throws IOException
    {
        String declaredLength = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
        if (declaredLength != null && Long.parseLong(declaredLength.trim()) > maxMessageBytes)
        {
            sendTooLarge(exchange);
            return;
        }
        // Letters only, as Gmail's own upload ids carry no run of digits that reads as a status
        // code: the app looks for "413" anywhere in an error's text, which holds this URL.
        StringBuilder uploadId = new StringBuilder();
        for (char c : UUID.randomUUID().toString().replace("-", "").toCharArray())
        {
            uploadId.append((char) ('a' + Character.digit(c, 16)));
        }
        uploads.put(uploadId.toString(), new Upload(token));
        exchange.getResponseHeaders().set("Location", "http://"
                + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()
                + "?uploadType=resumable&upload_id=" + uploadId);
        exchange.sendResponseHeaders(200, -1);
    }

    /**
     * One PUT of the upload, "Content-Range: bytes first-last/total" (total "*" while unknown).
     * Answers 308 with the received Range until the whole message is in, then sends it.
     */
    private void receiveChunk(HttpExchange exchange, String uploadId, byte[] body) throws IOException
    {
        Upload upload = uploads.get(uploadId);
        if (upload == null)
        {
            sendError(exchange, 404, "Upload not found", "notFound", "NOT_FOUND");
            return;
        }
        long total = -1;
        String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        if (contentRange == null)
        {
            upload.data.write(body);
            total = upload.data.size();
        }
        else
        {
            String[] range = contentRange.trim().substring("bytes ".length()).split("/");
            if (!range[1].equals("*"))
            {
                total = Long.parseLong(range[1]);
            }
            if (!range[0].equals("*")
                    && Long.parseLong(range[0].substring(0, range[0].indexOf('-'))) == upload.data.size())
            {
                upload.data.write(body);
            }
        }
        if (upload.data.size() > maxMessageBytes)
        {
            uploads.remove(uploadId);
            sendTooLarge(exchange);
            return;
        }
        if (total < 0 || upload.data.size() < total)
        {
            if (upload.data.size() > 0)
            {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(uploadId);
        send(exchange, upload.data.toByteArray(), upload.token);
    }

    /**
     * The sender is the From address of the message, or without one the account the token was
     * given for; a mailbox not hosted here is refused as Gmail refuses an account without Gmail.
     */
    private void send(HttpExchange exchange, byte[] message, String token) throws IOException
    {
        String sender = fromAddress(message);
        if (sender == null)
        {
            sender = tokenAccount(token);
        }
        if (sender == null || !mailboxes.contains(sender.toLowerCase(Locale.ROOT)))
        {
            sendError(exchange, 400, "Mail service not enabled", "failedPrecondition",
                    "FAILED_PRECONDITION");
            return;
        }
        String id = Long.toHexString(nextMessageId.getAndIncrement());
        Files.write(new File(outbox, id + ".eml").toPath(), message);
        sendJson(exchange, 200,
                "{\"id\":\"" + id + "\",\"threadId\":\"" + id + "\",\"labelIds\":[\"SENT\"]}");
    }

    private void sendTooLarge(HttpExchange exchange) throws IOException
    {
        sendError(exchange, 413, "Request Entity Too Large: the message is larger than "
                + maxMessageBytes + " bytes", "uploadTooLarge", null);
    }

    /**
     * Gmail's JSON error body; the messages here hold no characters that need escaping.
     */
    private static void sendError(HttpExchange exchange, int code, String message, String reason,
                                  String status) throws IOException
    {
        sendJson(exchange, code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + message
                + "\",\"errors\":[{\"message\":\"" + message + "\",\"domain\":\"global\",\"reason\":\""
                + reason + "\"}]" + (status == null ? "" : ",\"status\":\"" + status + "\"") + "}}");
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                {
                    query.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return query;
    }

    /**
     * The address in the message's From header ("Name <address>" or a bare address), or null.
     */
    private static String fromAddress(byte[] message)
    {
        int headerEnd = 0;
        while (headerEnd < message.length
                && !(message[headerEnd] == '\n' && (headerEnd + 1 == message.length
                || message[headerEnd + 1] == '\n' || message[headerEnd + 1] == '\r')))
        {
            headerEnd++;
        }
        String headers = new String(message, 0, headerEnd, StandardCharsets.ISO_8859_1)
                .replaceAll("\r?\n[ \t]+", " ");
        for (String line : headers.split("\r?\n"))
        {
            if (line.regionMatches(true, 0, "From:", 0, 5))
            {
                String value = line.substring(5).trim();
                int open = value.lastIndexOf('<');
                int close = value.lastIndexOf('>');
                return open >= 0 && close > open ? value.substring(open + 1, close).trim() : value;
            }
        }
        return null;
    }

    /**
     * The account name in a token from the GoogleAuthUtil stand-in, or null for any other token.
     */
    private static String tokenAccount(String token)
    {
        if (!token.startsWith(STUB_TOKEN_PREFIX))
        {
            return null;
        }
        try
        {
            String grant = new String(Base64.getUrlDecoder().decode(
                    token.substring(STUB_TOKEN_PREFIX.length())), StandardCharsets.UTF_8);
            int colon = grant.indexOf(':');
            return colon > 0 ? grant.substring(0, colon) : null;
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 3)
        {
            System.err.println("Usage: java gmailstub.GmailServer <port> <outbox folder>"
                    + " <mailbox,mailbox,...> [max message bytes]");
            System.exit(2);
        }
        long maxMessageBytes = args.length > 3 ? Long.parseLong(args[3]) : DEFAULT_MAX_MESSAGE_BYTES;
        GmailServer server = new GmailServer(Integer.parseInt(args[0]), new File(args[1]),
                Arrays.asList(args[2].split(",")), maxMessageBytes);
        server.start();
        System.out.println("Gmail stand-in on http://"
                + server.server.getAddress().getAddress().getHostAddress() + ":" + server.getPort()
                + "/ sending for " + server.mailboxes + ", outbox " + args[1]);
    }
}
