/*
 * Stands for the AWS sign-in services behind MainApplication's CognitoCachingCredentialsProvider:
 * Cognito Identity (GetId, GetOpenIdToken) and STS (AssumeRoleWithWebIdentity), the calls the AWS
 * Android SDK 2.16 makes for an identity pool given with role ARNs. The SDK calls them over HTTPS at
 * their AWS host names (the STS one is fixed in the SDK, no regions file changes it), so the runs send
 * HTTPS through this server as their proxy (https.proxyHost/https.proxyPort): it accepts the CONNECT,
 * answers TLS with the certificate of stubs/aws/sign-in.p12 (trusted by the runs through
 * stubs/aws/trust.p12) and answers the requests inside. Every GetId makes a new identity, every token
 * names its identity, and the credentials expire after the duration asked for.
 * Started by S3Server, in its process.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

final class AwsSignInServer {

    /** Web identity token -> identity id. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    static void start(String host, int port, File keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        new Thread(() -> {
            while (true) {
                try {
                    final Socket socket = server.accept();
                    new Thread(() -> tunnel(socket, tls)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * One proxy connection: "CONNECT host:443", then TLS as that host, then requests until the
     * client closes.
     */
    private static void tunnel(Socket socket, SSLContext tls) {
        try {
            Map<String, String> connect = headers(socket.getInputStream());
            String[] line = connect == null ? new String[0] : connect.get("").split(" ");
            if (line.length < 2 || !line[0].equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String target = line[1].substring(0, line[1].lastIndexOf(':'));
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, target, 443, true);
            ssl.setUseClientMode(false);
            InputStream in = new BufferedInputStream(ssl.getInputStream());
            OutputStream out = ssl.getOutputStream();
            Map<String, String> request;
            while ((request = headers(in)) != null) {
                byte[] body = in.readNBytes(Integer.parseInt(request.getOrDefault("content-length", "0")));
                String[] answer = answer(target, request, new String(body, StandardCharsets.UTF_8));
                byte[] data = answer[2].getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[1] + "\r\nContent-Length: " + data.length
                        + "\r\nx-amzn-RequestId: " + UUID.randomUUID() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(data);
                out.flush();
            }
        } catch (Exception e) {
            S3Server.log("sign-in connection closed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Status, content type and body of the answer: Cognito takes JSON named by X-Amz-Target, STS
     * a form naming the Action.
     */
    private static String[] answer(String target, Map<String, String> request, String body) throws Exception {
        String operation = request.get("x-amz-target");
        if (operation != null) {
            JSONObject params = new JSONObject(body.isEmpty() ? "{}" : body);
            S3Server.log(target + " " + operation);
            if (operation.endsWith(".GetId")) {
                return cognito(new JSONObject().put("IdentityId", "us-east-1:" + UUID.randomUUID()));
            } else if (operation.endsWith(".GetOpenIdToken")) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, params.getString("IdentityId"));
                return cognito(new JSONObject().put("IdentityId", params.getString("IdentityId")).put("Token", token));
            }
            return new String[]{"400 Bad Request", "application/x-amz-json-1.1",
                    new JSONObject().put("__type", "InvalidParameterException").put("message", operation).toString()};
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        S3Server.log(target + " " + form.get("Action"));
        String identity = tokens.get(form.getOrDefault("WebIdentityToken", ""));
        if (!"AssumeRoleWithWebIdentity".equals(form.get("Action")) || identity == null) {
            return new String[]{"400 Bad Request", "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidIdentityToken</Code>"
                    + "<Message>unknown token or action</Message></Error></ErrorResponse>"};
        }
        int seconds = Integer.parseInt(form.getOrDefault("DurationSeconds", "3600"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiration = iso.format(new Date(System.currentTimeMillis() + seconds * 1000L));
        return new String[]{"200 OK", "text/xml", "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                + "<AssumeRoleWithWebIdentityResult><SubjectFromWebIdentityToken>" + identity + "</SubjectFromWebIdentityToken>"
                + "<Audience>" + identity.substring(0, identity.indexOf(':')) + "</Audience>"
                + "<AssumedRoleUser><Arn>" + form.get("RoleArn") + "/" + form.get("RoleSessionName") + "</Arn>"
                + "<AssumedRoleId>" + identity + "</AssumedRoleId></AssumedRoleUser>"
                + "<Credentials><AccessKeyId>ASIA" + random(16) + "</AccessKeyId><SecretAccessKey>" + random(40) + "</SecretAccessKey>"
                + "<SessionToken>" + random(64) + "</SessionToken><Expiration>" + expiration + "</Expiration></Credentials>"
                + "<Provider>cognito-identity.amazonaws.com</Provider></AssumeRoleWithWebIdentityResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</AssumeRoleWithWebIdentityResponse>"};
    }

    private static String[] cognito(JSONObject answer) {
        return new String[]{"200 OK", "application/x-amz-json-1.1", answer.toString()};
    }

    private static String random(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append(UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
        return s.substring(0, length);
    }

    /**
     * The request line (under "") and the headers (lower-case names) of the next request, read
     * byte by byte so nothing after them is taken from the stream; null at the end of the stream.
     */
    private static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r') continue;
            if (c != '\n') {
                line.write(c);
                continue;
            }
            String text = line.toString("ISO-8859-1");
            line.reset();
            if (text.isEmpty()) return headers;
            int colon = text.indexOf(':');
            if (!headers.containsKey("")) headers.put("", text);
            else if (colon > 0) headers.put(text.substring(0, colon).trim().toLowerCase(Locale.US), text.substring(colon + 1).trim());
        }
        return null;
    }
}
