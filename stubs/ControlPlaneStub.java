/*
 * Stand-in for the licence control plane, not the real server. JDK only; it answers
 * POST /api/v1/platform/open/register and /api/v1/platform/open/heartbeat in the control plane's
 * Result shape (code, msg, data) and always refuses: register with 6028, heartbeat with 6022.
 * It never issues a key or a token.
 * Start: java stubs/ControlPlaneStub.java [port]   (port 9090 by default, loopback only)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ControlPlaneStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        refuse(server, "/api/v1/platform/open/register", 6028, "授权卡密无效或已被停用");
        refuse(server, "/api/v1/platform/open/heartbeat", 6022, "授权凭证校验失败");
        server.start();
        System.out.println("control-plane stand-in on port " + port + ", refusing every request");
    }

    private static void refuse(HttpServer server, String path, int code, String msg) {
        server.createContext(path, ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] out = ("{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":null}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
    }
}
