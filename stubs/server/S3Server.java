/*
 * Stands for Amazon S3, where the app keeps pictures, videos and voice notes: it answers the requests
 * the AWS Android SDK sends to a path-style endpoint (http://host:port/bucket/key) to store an object
 * in one PUT or in parts (initiate, upload part, complete), and serves the objects to GETs,
 * presigned URLs included (signatures are not checked). The app's two bucket names, filesocialchan1
 * (uploads) and media-bucket (media), are one store: a directory holding each object under its key.
 * The same process runs the Cognito/STS stand-in (AwsSignInServer).
 * Usage: java S3Server <host> <port> <store directory> <sign-in port> <sign-in keystore.p12> <password>
 */

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class S3Server {

    private static final List<String> BUCKETS = Arrays.asList("filesocialchan1", "media-bucket");
    private static final int THUMB_SIZE = 150;
    private static File store, uploads;

    public static void main(String[] args) throws Exception {
        store = new File(args[2]);
        uploads = new File(store.getParentFile(), "s3-uploads");
        HttpServer server = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
        server.createContext("/", S3Server::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        AwsSignInServer.start(args[0], Integer.parseInt(args[3]), new File(args[4]), args[5]);
        log("s3 listening on " + args[0] + ":" + args[1] + ", sign-in on " + args[0] + ":" + args[3]);
    }

    /**
     * The file of the object with that key in the store.
     */
    private static File object(File store, String key) {
        return new File(store, key);
    }

    /**
     * Writes the thumbnail object (a copy of the picture at most THUMB_SIZE pixels a side, in the
     * format of the thumbnail key's extension) unless it exists or the picture is not stored.
     */
    static void thumbnail(File store, String pictureKey, String thumbKey) throws IOException {
        File picture = object(store, pictureKey), thumb = object(store, thumbKey);
        if (pictureKey.isEmpty() || thumbKey.isEmpty() || thumb.isFile() || !picture.isFile()) return;
        BufferedImage image = ImageIO.read(picture);
        if (image == null) return;
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, Math.round(image.getWidth() * scale)), height = Math.max(1, Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        String format = thumbKey.substring(thumbKey.lastIndexOf('.') + 1).toLowerCase();
        thumb.getParentFile().mkdirs();
        ImageIO.write(small, format.equals("png") ? "png" : "jpg", thumb);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            log(method + " /" + path + (query.containsKey("uploadId") ? " upload " + query.get("uploadId") : ""));
            if (!BUCKETS.contains(bucket)) {
                error(ex, 404, "NoSuchBucket");
            } else if (method.equals("PUT") && query.containsKey("uploadId")) {
                byte[] part = body(ex);
                // An upload id that was never initiated makes this write fail, so the request gets
                // 500 InternalError, whereas S3 answers 404 NoSuchUpload.
                File file = new File(new File(uploads, query.get("uploadId")), query.get("partNumber"));
                Files.write(file.toPath(), part);
                ex.getResponseHeaders().add("ETag", "\"" + md5(part) + "\"");
                send(ex, 200, null, new byte[0]);
            } else if (method.equals("PUT")) {
                byte[] data = body(ex);
                File file = object(store, key);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), data);
                ex.getResponseHeaders().add("ETag", "\"" + md5(data) + "\"");
                send(ex, 200, null, new byte[0]);
            } else if (method.equals("POST") && query.containsKey("uploads")) {
                String id = UUID.randomUUID().toString();
                new File(uploads, id).mkdirs();
                send(ex, 200, "application/xml", ("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + xml(key)
                        + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && query.containsKey("uploadId")) {
                complete(ex, bucket, key, query.get("uploadId"));
            } else if (method.equals("GET")) {
                File file = object(store, key);
                // A GET of the bucket itself, with an empty key, ends here as NoSuchKey, whereas
                // S3 answers it with a listing of the bucket's objects.
                if (!file.isFile()) {
                    error(ex, 404, "NoSuchKey");
                    return;
                }
                // The whole object is always sent with status 200 and any Range header is ignored,
                // whereas S3 answers a range request with 206 Partial Content.
                byte[] data = Files.readAllBytes(file.toPath());
                ex.getResponseHeaders().add("ETag", "\"" + md5(data) + "\"");
                String type = URLConnection.guessContentTypeFromName(file.getName());
                send(ex, 200, type == null ? "application/octet-stream" : type, data);
            } else {
                // HEAD and DELETE requests end here with 405, whereas S3 serves them as
                // HeadObject, DeleteObject and AbortMultipartUpload.
                error(ex, 405, "MethodNotAllowed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "InternalError");
        } finally {
            ex.close();
        }
    }

    /**
     * Joins the parts in the order the request lists them into the object.
     */
    private static void complete(HttpExchange ex, String bucket, String key, String id) throws Exception {
        String request = new String(body(ex), StandardCharsets.UTF_8);
        File dir = new File(uploads, id);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        StringBuilder etags = new StringBuilder();
        int parts = 0;
        // The request's ETags are never compared with the stored parts, and no minimum part size
        // is enforced, whereas S3 rejects a mismatch with InvalidPart and a small non-final part
        // with EntityTooSmall.
        Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(request);
        while (m.find()) {
            byte[] part = Files.readAllBytes(new File(dir, m.group(1)).toPath());
            data.write(part);
            etags.append(md5(part));
            parts++;
        }
        File file = object(store, key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.toByteArray());
        for (File part : dir.listFiles()) part.delete();
        dir.delete();
        // This MD5 is taken over the parts' hex digests joined as text, whereas S3 takes it over
        // their raw binary digests, so the value before "-count" differs from S3's.
        String etag = "\"" + md5(etags.toString().getBytes(StandardCharsets.UTF_8)) + "-" + parts + "\"";
        send(ex, 200, "application/xml", ("<CompleteMultipartUploadResult><Location>/" + bucket + "/" + xml(key) + "</Location><Bucket>"
                + bucket + "</Bucket><Key>" + xml(key) + "</Key><ETag>" + xml(etag) + "</ETag></CompleteMultipartUploadResult>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The request's content. The SDK may sign it chunk by chunk (aws-chunked): each chunk is
     * "<hex size>;chunk-signature=<signature>\r\n<data>\r\n", the last one of size 0.
     */
    private static byte[] body(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha == null || !sha.startsWith("STREAMING-")) return raw;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < raw.length) {
            int eol = pos;
            while (raw[eol] != '\r') eol++;
            String header = new String(raw, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) break;
            data.write(raw, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return data.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        send(ex, status, "application/xml", ("<Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static String md5(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
