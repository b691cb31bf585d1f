package skaf.warrior;

/**
 * Base of all chat message types. The default id -1 equals the adapters' dummy marker.
 */
public class ChatMessage {
/*
Classe base messaggio
 */

    protected int id = -1; //indica l'id del messaggio
    protected String dateTime; //data dove e' stato inserito
    protected boolean isMe; //indica se e' un mio messaggio oppure no, rispetto a chi lo visualizza

}// fine ChatMessage
