/*
 * Runs at most one embedded WebServer over a base directory and builds localhost URLs into it.
 * startServer stops any earlier server, then tries ports upward from the one given until a
 * WebServer is constructed without an IOException. buildUrl reads the port actually bound and
 * returns an empty string when no server is running.
 */
package kr.co.sysavan.christmas13iap;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class LocalServer {

    public static int port = 18080;
    public static String host = "";

    private static LocalServer instance = null;
    private WebServer server = null;

    public static LocalServer getInstance() {
        if (instance == null) {
            instance = new LocalServer();
        }
        return instance;
    }

    public String buildUrl(String key, String name) {
        String ret = "";
        if (server != null) {
            ret = String.format(Locale.US, "http://localhost:%d/%s@%s", server.getPort(), key, name);
        }
        return ret;
    }

    /**
     * The port parameter, not the static port field, sets the first port tried; if 18080 is busy,
     * 18081 is tried next, and the loop only ends when one succeeds.
     */
    public void startServer(int port, String basepath, WebServer.RequestHandler listener) {
        // 있다면, 리스닝 중지 및 시작
        stopServer();

        Boolean success = false;

        int tryPort = port;
        while (!success) {
            try {
                // 웹서버(임시)를 생성하고, 실패하면 다음 포트로 재시도
                File base = new File(basepath).getAbsoluteFile();
                server = new WebServer(tryPort++, base, listener);
                success = true;
            } catch (IOException e) {
                success = false;
            }

            if (success) {
                break;
            }
        }
    }

    public void stopServer() {
        // 웹서버 중지
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
