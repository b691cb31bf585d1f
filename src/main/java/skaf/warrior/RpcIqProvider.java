/*
 * Builds an RpcIQ from an incoming jabber:iq:rpc query by walking pull-parser events. The text of
 * methodName becomes the method, and the text of the first string element becomes the parameters.
 */
package skaf.warrior;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class RpcIqProvider extends IQProvider<IQ> {

    @Override
    public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        RpcIQ rpcIq = new RpcIQ();
        while (true) {
            int anyEventType = parser.next();
            String currentTag = parser.getName();
            // nextText reads the element's text and moves to its end tag.
            if (anyEventType == XmlPullParser.START_TAG && currentTag.equals("methodName")) {
                rpcIq.setMethod(parser.nextText());
            }
            if (anyEventType == XmlPullParser.START_TAG && currentTag.equals("string")) {
                rpcIq.setParameters(parser.nextText());
                // Stops at the first string element, so any later param values are never read.
                break;
            }
            // A query without a string ends here, before the stanzas that follow it.
            if (anyEventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                break;
            }
        }
        return rpcIq;
    }
}
