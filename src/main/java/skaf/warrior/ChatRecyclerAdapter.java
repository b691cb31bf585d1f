package skaf.warrior;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * RecyclerView version of ChatListAdapter. Position 0 is the progress-bar row, and messages are
 * offset by one.
 */
public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatRecyclerAdapter.ViewHolder>{
/*
Questo oggetto svolge il compito di contenere tutti i messaggi nella chat.
 */

    private final AppCompatActivity context;
    private List<ChatMessage> msgs; //contiene tutti i messaggi da visualizzare
    /**
     * Last page requested. Incremented just before each request.
     */
    public int pageNum;
    private final String username, idFriend, idChat;
    /**
     * Equal to the default id of ChatMessage, so a message without an id counts as a dummy.
     */
    private final int DUMMY_ID_MSG=-1; //usato per capire se e' un messaggio finto come quello iniziale
    public int totalPagesMsgs; //numero totale di pagine di messaggi
    public boolean isActivatedScroll=false; //scroll dei messaggi
    /**
     * The fake row at position 0. getItemCount adds it and getItem subtracts it.
     */
    private int increase=1;
    private boolean flagUpdatedAdapter=false;
    private Queue<ChatMessage> qeMsgs = new LinkedList<>();
    /**
     * Assigned by the ViewHolder constructor when the type-0 row is created. Until then
     * showProgressbar and hideProgressbar do nothing.
     */
    private ProgressBar progressbar;
    /**
     * A single player shared by every audio message bound through this adapter.
     */
    private MediaPlayer player;

    public ChatRecyclerAdapter(AppCompatActivity context, String username, String idFriend, String idChat, ChatMessage[] chatMessage)
    {
        this.msgs= new ArrayList<>(Arrays.asList(chatMessage)); //converto l'array in lista
        this.context=context;
        this.pageNum=1;
        this.username=username;
        this.idFriend=idFriend;
        this.idChat=idChat;
        this.player = new MediaPlayer();
    } //fine costruttore

    /**
     * Dummies are appended at once. Real messages are queued until a page is loaded or the caller
     * passes true, then appended only if their id is not already present.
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

    /**
     * Receives the list already detached from the adapter, so it never iterates the list the view
     * is reading.
     */
    private void releaseMPs(List<ChatMessage> oldMsgs){
      for(ChatMessage msg : oldMsgs)
      {
        if(msg instanceof ChatAudioMessage)
        {
          ChatAudioMessage castMsg = (ChatAudioMessage) msg;
          castMsg.releaseMp();
        }
      }
    }

    public void clearMsgs()
    {
        // The old list is kept before swapping, so its players can still be released after the
        // view shows the empty list.
        final List<ChatMessage> oldMsgs = this.msgs; //messaggi da rilasciare
        this.msgs= new ArrayList<>(Arrays.asList(new ChatMessage[]{}));
        this.pageNum=1;
        this.totalPagesMsgs=0; //necessario nello scroll dei msg
        // The view is refreshed first. Releasing then runs on an AsyncTask background thread, away
        // from the UI thread.
        this.notifyDataSetChanged();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
              releaseMPs(oldMsgs);
              return null;
            }
        }.execute(null, null, null);
    } //fine clearMsgs

    public void releasePlayer() { this.player.release(); } //rilascio il player condiviso, a fine chat

    /**
     * The older page is prepended. Queued live messages are then replayed with true so they are
     * deduplicated instead of re-queued, and only afterwards does the flag let new messages
     * through directly.
     */
    public void add(List<ChatMessage> chatMessages){
        this.msgs.addAll(0, chatMessages); //inserisco in cima
        this.notifyDataSetChanged();
        //nella coda potrebbero esserci alcuni messaggi da inserire
        for(ChatMessage m : this.qeMsgs) { this.add(m, true); }
        this.flagUpdatedAdapter=true; //in questo modo i prossimi messaggi li inserisco al momento dato che questo adapter e' aggiornato
    } //fine add

    /**
     * The spinner is shown before the request. Nothing here hides it; hideProgressbar is public
     * for that.
     */
    public void getListMsgs()
    {
        this.showProgressbar();
        Map<String, Object> args = new HashMap<>();
        args.put("username", this.username);
        args.put("idFriend", this.idFriend);
        args.put("idChat", this.idChat);
        args.put("page", this.pageNum); //prendo questa pagina di messaggi nella chat
        XmppServiceCommand.sendRPCMessage(this.context, args, "get_messages_chat"); //mando chiamata RPC
    } //fine getListMsgs

    private void showProgressbar()
    {
        if(this.progressbar != null) { this.progressbar.setVisibility(ProgressBar.VISIBLE); }
    } //fine showProgressbar

    public void hideProgressbar()
    {
        if(this.progressbar != null) { this.progressbar.setVisibility(ProgressBar.GONE); }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Types must match getItemViewType: 0 progress bar, 2 video, 3 audio, 4 image, 5 sticker,
        // anything else text.
        if(viewType == 0)
        {
            RelativeLayout progressDial = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.progressdialogs, parent, false);
            return(new ViewHolder(progressDial, viewType));
        } //progressbar
        else if(viewType == 2) { View vh = this.context.getLayoutInflater().inflate(R.layout.list_vid_chat_message, parent, false); return(new ViewHolder(vh, viewType)); } //video message
        else if(viewType == 3) { View vh = this.context.getLayoutInflater().inflate(R.layout.list_aud_chat_message, parent, false); return(new ViewHolder(vh, viewType)); } //audio message
        else if(viewType == 4) { View vh = this.context.getLayoutInflater().inflate(R.layout.list_img_chat_message, parent, false); return(new ViewHolder(vh, viewType)); } //image message
        else if(viewType == 5) { View vh = this.context.getLayoutInflater().inflate(R.layout.list_img_chat_message, parent, false); return(new ViewHolder(vh, viewType)); } //sticker
        else { View vh = this.context.getLayoutInflater().inflate(R.layout.list_text_chat_message, parent, false); return(new ViewHolder(vh, viewType)); } //text message
    } //fine onCreateViewHolder

    @Override
    public int getItemViewType(int position)
    {
        if(position == 0) { return(0); } //finto messaggio progressbar
        ChatMessage tempMsg = this.getItem(position);
        if(tempMsg==null) { return(0); } //nessun messaggio nella lista
        if(tempMsg instanceof ChatVideoMessage){ return(2); }
        else if(tempMsg instanceof ChatAudioMessage) { return(3); }
        else if(tempMsg instanceof ChatImageMessage) { if(((ChatImageMessage) tempMsg).isSticker) { return(5); } return(4); }
        else { return(1); }
    } //fine getItemViewType

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int itemType = this.getItemViewType(position);
        if(itemType==0) //progressbar dummy
        {
            //sistemo l'altezza, se c'e' un solo valore voglio sistemare l'altezza di modo che mi copra l'intera activity
            ViewGroup.LayoutParams params = holder.mView.getLayoutParams();
            // A recycled holder keeps its old height, so it is reset to WRAP_CONTENT before
            // deciding.
            params.height= ViewGroup.LayoutParams.WRAP_CONTENT;
            // A count of 1 means only the fake row exists, so it is stretched to fill the screen.
            if(this.getItemCount() == 1)
            {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.mView.setLayoutParams(params);
            } //c'e' un solo elemento dentro la lista, ed e' questo finto, allora voglio ricoprire lo schermo
            holder.mView.setLayoutParams(params);
        } //progressbar
        else {
          ChatMessage myObj = this.getItem(position);
          if(itemType == 2) //video
          {
            // These casts rely on getItemViewType having mapped the class to this type.
            ChatVideoMessage castMsg = (ChatVideoMessage) myObj;
            castMsg.create(holder.contentVideo, this.context, holder.txtInfo, holder.contentWithBG, holder.content, holder.contentWrap);
          }
          else if(itemType == 3) //audio
          {
            ChatAudioMessage castMsg = (ChatAudioMessage) myObj;
            // Every audio message receives the same shared player.
            castMsg.create(context, holder.audioContainer, holder.txtInfo, holder.contentWithBG, holder.content, holder.contentWrap, this.player);
          }
          else if(itemType == 4 || itemType == 5) //image message or sticker
          {
            ChatImageMessage castMsg = (ChatImageMessage) myObj;
            castMsg.create(holder.imageView, this.context, holder.txtInfo, holder.contentWithBG, holder.content, holder.contentWrap);
          }
          else //text message
          {
            ChatTextMessage castMsg = (ChatTextMessage) myObj;
            castMsg.create(this.context, holder.txtInfo, holder.txtMsg, holder.mView, holder.contentWithBG, holder.content, holder.contentWrap);
          }
        }//fine not progressbar

        //Controllo per quando effettuo il scrolling della pagina sopra, aggiorno la lista dei msgs
        if (position == 0) {
            //significa che ha raggiunto il primo elemento, chiedo la prossima pagina dei messaggi
            if(this.pageNum<this.totalPagesMsgs){ this.pageNum++; this.getListMsgs(); }
        }
    } //fine onBindViewHolder


    /**
     * Position 0 must not reach here, because it would read index -1.
     */
    public ChatMessage getItem(int index) {
        if(this.msgs!=null && this.msgs.size()>0){ return(this.msgs.get(index-this.increase)); } //quale elemento mi stanno chiedendo
        else{ return(null); }
    } //fine getItem

    @Override
    public int getItemCount() {
        // Includes the fake top row, so an empty list still gives 1.
        if(msgs!=null){ return(this.msgs.size()+this.increase); } //elenco messaggi da visualizzare
        else { return(0); }
    } //fine getItemCount



    /**
     * Inner, not static, so it can set the adapter's progressbar. Only the fields for its own view
     * type are filled; the rest stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        LinearLayout contentWrap;
        LinearLayout contentWithBG;
        LinearLayout content;
        TextView txtInfo; //indica l'ora del messaggio
        EmojiTextView txtMsg; //contenuto del messaggio testuale
        FrameLayout contentVideo; //contenuto video
        FrameLayout audioContainer; //contenuto audio
        ImageView imageView; //contenuto foto

        public ViewHolder(View view, int typeView) {
            super(view);
            mView=view;

          if(typeView == 0) //progressbar
          {
            // Writes to the outer adapter's field, not to the holder.
            progressbar = (ProgressBar) view.findViewById(R.id.progressBarSmall);
          } //progressbar
          else if(typeView == 2) //video message
          {
            this.contentWrap = (LinearLayout) mView.findViewById(R.id.contentWrap); //layout parent dei contenuti
            this.contentWithBG = (LinearLayout) mView.findViewById(R.id.contentWithBackground); //layout con lo sfondo che verrà cambiato a seconda se ricevuto o mandato
            this.content = (LinearLayout) mView.findViewById(R.id.content); //allinea il contenuto del messaggio
            this.txtInfo=(TextView) mView.findViewById(R.id.txtInfo); //data di quando e' stato mandato o ricevuto il messaggio
            this.contentVideo = (FrameLayout) mView.findViewById(R.id.msgVideoContainer); //contenuto video
          } //video message
          else if(typeView == 3) //audio message
          {
            this.contentWithBG = (LinearLayout) mView.findViewById(R.id.contentWithBackground); //layout con lo sfondo che verrà cambiato a seconda se ricevuto o mandato
            this.content = (LinearLayout) mView.findViewById(R.id.content); //allinea il contenuto del messaggio
            this.contentWrap = (LinearLayout) mView.findViewById(R.id.contentWrap); //layout parent dei contenuti
            this.audioContainer = (FrameLayout) mView.findViewById(R.id.msgAudioContainer); //contenuto audio
            this.txtInfo=(TextView) mView.findViewById(R.id.txtInfo); //data di quando e' stato mandato o ricevuto il messaggio
          } //audio message
          else if(typeView == 4 || typeView == 5) //image message or sticker
          {
            this.contentWithBG = (LinearLayout) mView.findViewById(R.id.contentWithBackground); //layout con lo sfondo che verrà cambiato a seconda se ricevuto o mandato
            this.content = (LinearLayout) mView.findViewById(R.id.content); //allinea il contenuto del messaggio
            this.contentWrap = (LinearLayout) mView.findViewById(R.id.contentWrap); //layout parent dei contenuti
            this.txtInfo = (TextView) mView.findViewById(R.id.txtInfo);
            this.imageView = (ImageView) mView.findViewById(R.id.imageMsg);
          } //image
          else //text message
          {
            this.contentWithBG = (LinearLayout) mView.findViewById(R.id.contentWithBackground); //layout con lo sfondo che verrà cambiato a seconda se ricevuto o mandato
            this.content = (LinearLayout) mView.findViewById(R.id.content); //allinea il contenuto del messaggio
            this.contentWrap = (LinearLayout) mView.findViewById(R.id.contentWrap); //layout parent dei contenuti
            this.txtMsg=(EmojiTextView) mView.findViewById(R.id.txtMessage);
            this.txtInfo=(TextView) mView.findViewById(R.id.txtInfo);
          }
        } //fine costruttore ViewHolder

    } //fine ViewHolder classe personalizzata


}
