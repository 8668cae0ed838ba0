/*
 * Exercises HttpUtil's GET and POST requests against the shared game server, along with its
 * parameter and content-type helpers. It also checks BaseSdk's parameter builders and sorted-key
 * signature, and HttpUtil.main reading a public key from a file.
 */
package com.kx.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    @Test
    public void getUrlSendsGetAndPost() throws Exception {
        String base = "http://127.0.0.1:" + AppHarness.server().getPort() + "/sdk/";
        HashMap<String, String> params = new HashMap<String, String>();
        // A space and & in the values test encoding on the way out; the login/dangle reply echoes
        // the decoded umid "u 1".
        params.put("umid", "u 1");
        params.put("token", "t&1");
        assertTrue(HttpUtil.getUrl(base + "login/dangle", 5, false, params).startsWith("ok:u 1:dl_u 1:"));
        // With true the parameters go as a body; genSign/dangle answers with the MD5 of what it
        // received, which must equal the MD5 of postParamBuilder's output, so both encode alike.
        assertEquals(CommonMD5Util.getMD5(BaseSdk.postParamBuilder(params)), HttpUtil.getUrl(base + "genSign/dangle", 5, true, params));
        // A ready-made string body is sent as given.
        assertEquals(CommonMD5Util.getMD5("a=1"), HttpUtil.getUrl(base + "genSign/dangle", 5, true, "a=1"));

        LinkedHashMap<String, String> ordered = new LinkedHashMap<String, String>();
        ordered.put("a", "1");
        ordered.put("b", "2");
        // formatParameters keeps the map's order: a LinkedHashMap with a put before b gives
        // "a=1&b=2".
        assertEquals("a=1&b=2", HttpUtil.formatParameters(ordered));
        // The charset is taken from Content-Type regardless of the case of "Charset", and UTF-8 is
        // the fallback when none is named.
        assertEquals("GBK", HttpUtil.parseEncoding(connection("text/html; Charset=GBK")));
        assertEquals("UTF-8", HttpUtil.parseEncoding(connection("text/html")));
    }

    /**
     * A connection that never opens a socket; only its content type matters to parseEncoding.
     */
    private static HttpURLConnection connection(String contentType) throws Exception {
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            public String getContentType() { return contentType; }
            public void connect() { }
            public void disconnect() { }
            public boolean usingProxy() { return false; }
        };
    }

    @Test
    public void paramBuildersEncodeValuesAndSignWithSortedKeys() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("c", "2");
        params.put("ba", "x y&z");
        // A HashMap gives these keys as c, ba: the signature sorts them, the query keeps that order.
        String post = BaseSdk.postParamBuilder(params);
        // Only values are encoded: "x y&z" becomes "x+y%26z".
        assertEquals("c=2&ba=x+y%26z", post);
        assertEquals("?" + post, BaseSdk.paramBuilder(params));
        // The signature's input differs from the query twice over: keys in ascending order and
        // values unencoded.
        assertEquals(CommonMD5Util.getMD5("ba=x y&z&c=2"), BaseSdk.getMD5_ASC(params));
    }

    @Test
    public void mainPrintsThePublicKeyFromItsFile() throws Exception {
        // A fresh 1024-bit RSA key per run; its X.509 encoding is written as Base64 text to the
        // file HttpUtil.main reads.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        File keyFile = new File("D:\\aaa.txt");
        // System.out is swapped to capture main's output; the finally block restores it and
        // deletes the key file even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            Files.writeString(keyFile.toPath(), java.util.Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            HttpUtil.main(new String[0]);
        } finally {
            System.setOut(out);
            keyFile.delete();
        }
        // The last two lines match what PublicKey.getFormat and getAlgorithm give for an RSA
        // public key.
        assertTrue(printed.toString("UTF-8").endsWith("X.509\nRSA\n"));
    }
}
