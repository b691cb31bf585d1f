/*
 * An IQ that carries one XML-RPC-style call: a method name and a single string parameter holding
 * JSON. Outgoing requests are built with the two-argument constructor and written by
 * getIQChildElementBuilder. Replies are created empty by RpcIqProvider, filled through the
 * setters, and read as a map with getDictParameters.
 */
package skaf.warrior;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

public class RpcIQ extends IQ {

    private static final String ELEMENT = "query";
    private static final String NAMESPACE = "jabber:iq:rpc";

    private String method = "";
    private String parameters = "";

    public RpcIQ(String parameters, String method){
        super(ELEMENT, NAMESPACE);
        // sent as a set-type IQ, like an RPC call
        super.setType(Type.set);
        this.parameters = parameters;
        this.method = method;
    }

    /**
     * Used by RpcIqProvider; parameters stay null until a string element is parsed.
     */
    public RpcIQ(){
        this(null, "");
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Parses the JSON on every call and converts it with Tools.toMap; returns null when the text
     * is not a JSON object, for example "abc".
     */
    public Map<String,Object> getDictParameters() {
        try {
            return Tools.toMap(new JSONObject(parameters));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getParameters() {
        return  parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    /**
     * rightAngleBracket closes the query start tag. The output is then query > methodCall >
     * methodName (the method), followed by params > param > value > string (the JSON parameters).
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.openElement("methodCall");
        buf.element("methodName", this.method);
        buf.openElement("params");
        buf.openElement("param");
        buf.openElement("value");
        buf.element("string", this.parameters);
        buf.closeElement("value");
        buf.closeElement("param");
        buf.closeElement("params");
        buf.closeElement("methodCall");
        return buf;
    }
}
