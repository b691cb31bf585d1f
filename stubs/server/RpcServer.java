/*
 * Stands for the app's own RPC server: the XMPP external component (XEP-0114) "localhost.rcp" that
 * answers the jabber:iq:rpc calls the app sends through SmackService/RpcConnection. The stored data
 * and the methods live in RpcData.
 * Usage: java RpcServer <host> <port> <component domain> <secret> <data-file.json>
 */

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.json.JSONObject;

public class RpcServer {

    private static Writer out;

    public static void main(String[] args) throws Exception {
        String domain = args[2];
        RpcData data = new RpcData(new File(args[4]));
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                + attr(domain) + "'>");

        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        XMLStreamReader in = factory.createXMLStreamReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

        // The handshake goes out as soon as the header is read: reading on would wait for it.
        while (in.next() != XMLStreamConstants.START_ELEMENT) { }
        send("<handshake>" + RpcData.digest("SHA-1", in.getAttributeValue(null, "id") + args[3]) + "</handshake>");

        try {
            // Each top-level element of the stream is one stanza; the stream's end is a disconnect.
            while (in.hasNext()) {
                int event = in.next();
                if (event == XMLStreamConstants.END_ELEMENT) break;
                if (event != XMLStreamConstants.START_ELEMENT) continue;
                String name = in.getLocalName();
                if (name.equals("handshake")) {
                    log("component " + domain + " authenticated");
                    skip(in);
                } else if (name.equals("iq")) {
                    handleIq(in, data, domain);
                } else {
                    if (name.equals("error")) log("stream error");
                    skip(in);
                }
            }
        } catch (Exception e) {
            log("stream closed: " + e.getMessage());
        }
        log("disconnected");
        socket.close();
    }

    /**
     * Reads one iq and, for an RPC set, answers the JSON RpcData computes. The JSON goes in the one
     * string param, where RpcIqProvider reads it.
     */
    private static void handleIq(XMLStreamReader in, RpcData data, String domain) throws Exception {
        String type = in.getAttributeValue(null, "type");
        String id = in.getAttributeValue(null, "id");
        String from = in.getAttributeValue(null, "from");
        String method = null, params = null;
        int depth = 1;
        while (depth > 0) {
            int event = in.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                if (in.getLocalName().equals("methodName")) method = in.getElementText();
                else if (in.getLocalName().equals("string") && params == null) params = in.getElementText();
                else depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
        if (!"set".equals(type) || method == null) return;

        JSONObject answer = data.call(method, params);
        log(method + " from " + from + " -> " + (answer.has("error") ? "error " + answer.getString("error")
                : answer.getJSONObject("response").getString("command")));
        send("<iq type='result' id='" + attr(id) + "' to='" + attr(from) + "' from='" + attr(domain) + "'>"
                + "<query xmlns='jabber:iq:rpc'><methodResponse><params><param><value><string>"
                + text(answer.toString())
                + "</string></value></param></params></methodResponse></query></iq>");
    }

    private static void skip(XMLStreamReader in) throws Exception {
        int depth = 1;
        while (depth > 0) {
            int event = in.next();
            if (event == XMLStreamConstants.START_ELEMENT) depth++;
            else if (event == XMLStreamConstants.END_ELEMENT) depth--;
        }
    }

    private static synchronized void send(String xml) throws Exception {
        out.write(xml);
        out.flush();
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static String text(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String attr(String s) {
        return text(s == null ? "" : s).replace("'", "&apos;").replace("\"", "&quot;");
    }
}

