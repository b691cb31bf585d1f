package skaf.warrior;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Holds the chat messages behind the list. Position 0 is always a fake progress-bar row, so each
 * message sits one position below its index in msgs.
 */
public class ChatListAdapter extends ArrayAdapter<ChatMessage>{
/*
Questo oggetto svolge il compito di contenere tutti i messaggi nella chat.
 */

    private final AppCompatActivity context;
    private List<ChatMessage> msgs; //contiene tutti i messaggi da visualizzare
    private int pageNum;
    private final String username, idFriend, idChat;
    /**
     * Equal to the default id of ChatMessage, so any message whose id was never set is treated as
     * a dummy and skips the queue.
     */
    private final int DUMMY_ID_MSG=-1; //usato per capire se e' un messaggio finto come quello iniziale
    public int totalPagesMsgs; //numero totale di pagine di messaggi
    public boolean isActivatedScroll=false; //scroll dei messaggi
    /**
     * Size of the fake row at position 0. getCount adds it and getItem subtracts it: with 3
     * messages the count is 4, and position 1 maps to msgs[0].
     */
    private int increase=1;
    /**
     * Stays false until the first page arrives through add(List). Until then live messages wait in
     * qeMsgs.
     */
    private boolean flagUpdatedAdapter=false;
    private Queue<ChatMessage> qeMsgs = new LinkedList<>();


    public ChatListAdapter(AppCompatActivity context, ChatMessage[] chatMessage, String username,
                           String idFriend, String idChat) {
        // getCount and getItem are overridden to read msgs, not the list handed to super.
        super(context, R.layout.list_text_chat_message, new ArrayList<>(Arrays.asList(chatMessage))); //lista modificabile, per clear
        this.context=context;
        this.msgs= new ArrayList<>(Arrays.asList(chatMessage)); //converto l'array in lista
        pageNum=1;
        this.username=username;
        this.idFriend=idFriend;
        this.idChat=idChat;
    } //fine costruttore

    /**
     * Dummies are appended at once. Real messages are queued until a page has been loaded or the
     * caller passes true. After that they are appended only if no message with the same id is
     * already present.
     */
    public void add(ChatMessage obj, boolean isFinishedUpdatingMsgs){
        if(obj.id==DUMMY_ID_MSG) { //se e' un messaggio fittizio, evito di inserirlo nella coda
            this.msgs.add(obj);
            this.notifyDataSetChanged();
        }else{
            if(this.flagUpdatedAdapter==false && isFinishedUpdatingMsgs==false) { this.qeMsgs.add(obj); } //lo inserisco nella coda e aspetto
            else{ //e' arrivato dopo che ho aggiornato l'array dei msg o l'adapter deve finire di aggiungere msg
                //controllo per vedere se nell'array e' già presente per eliminare i duplicati
                boolean eliminatedDup=false;
                // Duplicates are detected by id alone, with a linear scan over every message.
                for(ChatMessage m : this.msgs)
                {
                    if(m.id == obj.id) { eliminatedDup = true; break; } //elimina il duplicato
                }
                if(!eliminatedDup){ //non e' ancora stato inserito
                    this.msgs.add(obj);
                    this.notifyDataSetChanged();
                }
            } //update array dei msg
        } //update queue oppure array
    } //fine add

    public void clearMsgs()
    {
        // Resetting pageNum to 1 and totalPagesMsgs to 0 means no further page is requested until
        // totalPagesMsgs is set again. qeMsgs and flagUpdatedAdapter keep their values.
        this.msgs= new ArrayList<>(Arrays.asList(new ChatMessage[]{}));
        this.clear();
        this.pageNum=1;
        this.totalPagesMsgs=0;
        this.notifyDataSetChanged();
    } //fine clearMsgs

  /**
   * Deletes the temporary audio of each audio message. The messages themselves stay in the list.
   */
  public void deleteMsgsAudios()
  {
    for(ChatMessage msg : this.msgs)
    {
      if(msg instanceof ChatAudioMessage)
      {
        //elimina l'audio temporaneo del messaggio
        ChatAudioMessage castMsg = (ChatAudioMessage) msg;
        castMsg.deleteTempAud();
      }
    }
  } //fine deleteMsgsAudios

  /**
   * The loaded page is older history, so it goes at the top. Queued live messages are then
   * replayed with true, which sends each through the duplicate check instead of back into the
   * queue. The flag is set only after the replay.
   */
  public void add(List<ChatMessage> chatMessages){
        this.msgs.addAll(0, chatMessages); //inserisco in cima
        this.notifyDataSetChanged();
        //nella coda potrebbero esserci alcuni messaggi da inserire
        for(ChatMessage m : this.qeMsgs) { this.add(m, true); }
        this.flagUpdatedAdapter=true; //in questo modo i prossimi messaggi li inserisco al momento dato che questo adapter e' aggiornato
  } //fine add

    /**
     * Only sends the request for page pageNum. The reply is not handled in this class.
     */
    public void getListMsgs()
    {
        Map<String, Object> args = new HashMap<>();
        args.put("username", this.username);
        args.put("idFriend", this.idFriend);
        args.put("idChat", this.idChat);
        args.put("page", this.pageNum); //prendo questa pagina di messaggi nella chat
        XmppServiceCommand.sendRPCMessage(this.context, args, "get_messages_chat"); //mando chiamata RPC
    } //fine getListMsgs

    @Override
    public int getCount() {
        // Counts the fake top row, so an empty list still reports 1.
        if(msgs!=null){ return(this.msgs.size()+this.increase); } //elenco messaggi da visualizzare
        else { return(0); }
    } //fine getCount


    @Override
    public ChatMessage getItem(int index) {
        // Position 0 must never be passed here, because it would read index -1. getItemViewType
        // returns before calling this for position 0.
        if(this.msgs!=null && this.msgs.size()>0){ return(this.msgs.get(index-this.increase)); } //quale elemento mi stanno chiedendo
        else{ return(null); }
    } //fine getItem


    @Override
    public int getViewTypeCount() { return(6); } //1 = text, 2 = video, -1 = audio, 4 = image, 5 = sticker, 0 = dummy progressbar


    @Override
    public int getItemViewType(int position)
    {
        // Position 0 is always the progress-bar row, whatever msgs holds.
        if(position == 0) { return(0); } //finto messaggio progressbar
        ChatMessage tempMsg = getItem(position);
        if(tempMsg==null) { return(0); } //nessun messaggio nella lista
        if(tempMsg instanceof ChatVideoMessage){ return(2); }
        else if(tempMsg instanceof ChatAudioMessage) { return(-1); }
        else if(tempMsg instanceof ChatImageMessage) { if(((ChatImageMessage) tempMsg).isSticker) { return(5); } return(4); }
        else { return(1); }
    } //fine getItemViewType

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItemViewType(position);

        //Controllo per quando effettuo il scrolling della pagina sopra, aggiorno la lista dei msgs
        if (this.isActivatedScroll==true && position == 0) {
            //significa che ha raggiunto il primo elemento, chiedo la prossima pagina dei messaggi
            if(this.pageNum<this.totalPagesMsgs){ this.pageNum++; this.getListMsgs(); }
        }
        return convertView;
    } //fine getView

}
