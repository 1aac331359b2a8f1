/*
 * Stand-in for the cloud OCR services (ALI_CLOUD and ESAND_CLOUD), on the JDK's HTTP server. It reads
 * no card: for an uploaded image it answers "0000" with the token and the image's width and height.
 */
package ocrservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class OcrServiceStub {

    public static final String ALI_CLOUD_PATH = "/ocr/verification";
    public static final String ESAND_CLOUD_PATH = "/esand/ocr";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // a url-encoded form, authorised by "Authorization: APPCODE <code>"
        server.createContext(ALI_CLOUD_PATH, exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.matches("APPCODE \\S+")) {
                reply(exchange, 401, answer("401", "no APPCODE"));
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String field : body(exchange).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8"));
            }
            reply(exchange, 200, recognize(form));
        });
        // JSON whose bizContent holds the fields; the answer's bizContent holds the OcrResult
        server.createContext(ESAND_CLOUD_PATH, exchange -> {
            String bizContent = JSON.parseObject(body(exchange)).getString("bizContent");
            JSONObject result = answer("0000", "ok");
            result.put("bizContent", recognize(JSON.parseObject(bizContent, Map.class)).toJSONString());
            reply(exchange, 200, result);
        });
        server.start();
        return server;
    }

    private static JSONObject recognize(Map<String, String> fields) {
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(fields.get("file"))));
        } catch (IOException | RuntimeException e) {
            // not an image: answered below
        }
        if (image == null) {
            return answer("2001", "file is not an image");
        }
        JSONObject data = new JSONObject();
        data.put("token", fields.get("token"));
        data.put("width", image.getWidth());
        data.put("height", image.getHeight());
        JSONObject result = answer("0000", "识别成功");
        result.put("data", data);
        return result;
    }

    private static JSONObject answer(String code, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, JSONObject result) throws IOException {
        byte[] bytes = result.toJSONString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
