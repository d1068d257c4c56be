/*
 * Stand-in for LastAns's backend server (the app's server can't be had here): a small HTTP server
 * on the JDK's com.sun.net.httpserver answering ApiInterface's user/* calls with Gson, in the shapes
 * of the app's model classes. Users and chats are kept in memory. Tests and the start command run
 * it on a free localhost port and point ApiClient's base-URL setting at it.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final List<Chat> chats = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private int lastChatId;

    static class User {
        String name;
        String mobile;
        String password;
        String image = "";
        String fcm_token = "";
        String isActivated = "1";
        String cha_id = "";
    }

    static class Chat {
        String date;
        String message;
        String chat_id;
        boolean status = true;
        transient String mobile;
    }

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/user/", this::handleUser);
        server.createContext("/images/", this::handleImage);
        server.start();
    }

    /** Starts a server with no users on a free localhost port. */
    public static BackendServer start() throws IOException {
        return new BackendServer();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handleUser(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/user/".length());
        Map<String, Object> fields = readFields(exchange);
        Object answer;
        synchronized (this) {
            answer = answer(call, fields);
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        byte[] image = images.get(exchange.getRequestURI().getPath().substring("/images/".length()));
        exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
        if (image != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        }
    }

    private Object answer(String call, Map<String, Object> fields) {
        String mobile = text(fields.get("mobile"));
        User user = users.get(mobile);
        if (call.equals("register")) {
            if (user != null) {
                return result(false, "Mobile number is already registered.");
            }
            user = new User();
            user.name = text(fields.get("name"));
            user.mobile = mobile;
            user.password = text(fields.get("password"));
            users.put(mobile, user);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("name", user.name);
            data.put("mobile", user.mobile);
            data.put("password", user.password);
            return result(true, "Registration successful.", "data", data);
        }
        if (user == null) {
            return result(false, "No user is registered with this mobile number.", "data", call.equals("login") || call.equals("getChatHistory") ? new ArrayList<>() : null);
        }
        switch (call) {
            case "login":
                if (!user.password.equals(text(fields.get("password")))) {
                    return result(false, "Wrong password.", "data", new ArrayList<>());
                }
                Map<String, Object> login = new LinkedHashMap<>();
                login.put("uid", user.mobile);
                login.put("name", user.name);
                login.put("mobile", user.mobile);
                login.put("password", user.password);
                login.put("image", user.image);
                return result(true, "Login successful.", "data", Collections.singletonList(login));
            case "getUserData":
                return result(true, "User data.", "data", user);
            case "updateProfile":
                user.name = text(fields.get("name"));
                return result(true, "Profile updated.", "data", user);
            case "saveImage":
                Object image = fields.get("image");
                if (!(image instanceof byte[])) {
                    return result(false, "No image was sent.", "image_path", "");
                }
                String file = user.mobile + "-" + System.currentTimeMillis() + ".jpg";
                images.put(file, (byte[]) image);
                user.image = baseUrl() + "images/" + file;
                return result(true, "Profile picture saved.", "image_path", user.image);
            case "saveFcmToken":
                user.fcm_token = text(fields.get("fcmToken"));
                return result(true, "Token saved.", "fcmToken", user.fcm_token);
            case "changePwd":
                user.password = text(fields.get("password"));
                return result(true, "Password changed.", "password", user.password);
            case "startChat":
                Chat chat = new Chat();
                chat.chat_id = String.valueOf(++lastChatId);
                chat.mobile = user.mobile;
                chat.message = text(fields.get("msg"));
                chat.date = new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(new Date());
                chats.add(chat);
                user.cha_id = chat.chat_id;
                return result(true, "Chat started.", "chat_id", chat.chat_id);
            case "getCurrentChat":
                if (user.cha_id.isEmpty()) {
                    return result(false, "There is no open chat.", "chat_id", "");
                }
                return result(true, "Current chat.", "chat_id", user.cha_id);
            case "getChatHistory":
                List<Chat> history = new ArrayList<>();
                for (Chat each : chats) {
                    if (each.mobile.equals(user.mobile)) {
                        history.add(each);
                    }
                }
                return result(true, history.size() + " chats.", "data", history);
            case "deleteChat":
                String chatId = text(fields.get("chat_id"));
                if (!chats.removeIf(each -> each.mobile.equals(mobile) && each.chat_id.equals(chatId))) {
                    return result(false, "Chat not found.");
                }
                if (user.cha_id.equals(chatId)) {
                    user.cha_id = "";
                }
                return result(true, "Chat deleted.");
            default:
                return null;
        }
    }

    private static Map<String, Object> result(boolean status, String message, Object... more) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", status);
        result.put("message", message);
        for (int i = 0; i < more.length; i += 2) {
            result.put((String) more[i], more[i + 1]);
        }
        return result;
    }

    private String text(Object field) {
        return field instanceof String ? (String) field : "";
    }

    /** Form fields, or multipart parts: text parts as strings (JSON strings decoded), files as bytes. */
    private Map<String, Object> readFields(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, Object> fields = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            String delimiter = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            // ISO-8859-1 keeps one char per byte, so file parts survive the round trip
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(delimiter)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, part.length() - 2);
                String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) {
                    fields.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    fields.put(name, headers.contains("application/json") ? gson.fromJson(value, String.class) : value);
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return fields;
    }

    private static String decode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
