package skaf.warrior;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

import java.util.regex.Pattern;

/**
 * Binds a text message onto row views that RecyclerView reuses for other messages.
 */
public class ChatTextMessage extends ChatMessage {
/*
Classe per il messaggio testuale, usata per generare il layout.
 */

    public String message;
    private View savedView=null;

    public void setMessage(String message) { this.message = message; }

    /**
     * Puts the plain text on the clipboard and shows a centred toast.
     */
    public void copyMsg(Activity context)
    {
        //copia messaggio negli appunti
        ClipData data = ClipData.newPlainText("msg", this.message);
        ClipboardManager clipManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipManager.setPrimaryClip(data);
        Toast copiedMsg = Toast.makeText(context, context.getString(R.string.msgCopied), Toast.LENGTH_SHORT);
        copiedMsg.setGravity(Gravity.CENTER, 0, 0);
        copiedMsg.show();
    } //fine copyMsg


    /**
     * Both branches set the same background, gravity, rules and margins. That way a row last used
     * for the other side is fully overwritten.
     */
    public void create(final Activity context, TextView txtInfo, EmojiTextView txtMsg, View rowView, LinearLayout contentWithBG, LinearLayout content, LinearLayout contentWrap)
    {
        if(isMe)
        {
            final int theColor= Tools.getDrawableInMessageColor(context); //indica il colore
            contentWithBG.setBackgroundResource(theColor); //cambio colore
            //in questo modo il testo a destra
            LinearLayout.LayoutParams myParam=(LinearLayout.LayoutParams) contentWithBG.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam.gravity= Gravity.RIGHT; //allineato a destra
            contentWithBG.setLayoutParams(myParam); //tutto contenuto a destra

            RelativeLayout.LayoutParams myParam2=(RelativeLayout.LayoutParams) content.getLayoutParams(); //prendo il layout per settare il gravity giusto
            // RelativeLayout keeps a rule until it is cleared. Clearing LEFT before adding RIGHT
            // stops both rules applying at once.
            myParam2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0); //tolgo il monito che e' attaccato a sinistra
            myParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); //lo faccio attaccare a destra
            content.setLayoutParams(myParam2); //tutto contenuto a destra

            //tutto attaccato a destra
            LinearLayout.LayoutParams myParam3=(LinearLayout.LayoutParams) txtMsg.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam3.gravity= Gravity.RIGHT; //allineato a destra
            txtMsg.setLayoutParams(myParam3); //tutto contenuto a destra

            //tutto attaccato a destra
            LinearLayout.LayoutParams myParam4=(LinearLayout.LayoutParams) txtInfo.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam4.gravity= Gravity.RIGHT; //allineato a destra
            txtInfo.setLayoutParams(myParam4); //tutto contenuto a destra

            //Lo faccio partire da 20
            LinearLayout.LayoutParams myParamM= (LinearLayout.LayoutParams) contentWrap.getLayoutParams();
            // Raw pixels, not dp. Own messages get 20 left and 40 right, and received ones the
            // mirror image.
            myParamM.setMargins(20, 10, 40, 10);
            contentWrap.setLayoutParams(myParamM);
        }
        else
        {
            contentWithBG.setBackgroundResource(R.drawable.layer_list_chat_out); //cambio colore
            LinearLayout.LayoutParams myParam=(LinearLayout.LayoutParams) contentWithBG.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam.gravity= Gravity.LEFT; //allineato a sinistra
            contentWithBG.setLayoutParams(myParam); //tutto contenuto a sinistra

            RelativeLayout.LayoutParams myParam2=(RelativeLayout.LayoutParams) content.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0); //tolgo il monito che e' attaccato a destra
            myParam2.addRule(RelativeLayout.ALIGN_PARENT_LEFT); //lo faccio attaccare a sinistra
            content.setLayoutParams(myParam2); //tutto contenuto a sinistra

            //tutto attaccato a sinistra
            LinearLayout.LayoutParams myParam3=(LinearLayout.LayoutParams) txtMsg.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam3.gravity= Gravity.LEFT; //allineato a sinistra
            txtMsg.setLayoutParams(myParam3); //tutto contenuto a sinistra

            //tutto attaccato a sinistra
            LinearLayout.LayoutParams myParam4=(LinearLayout.LayoutParams) txtInfo.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam4.gravity= Gravity.LEFT; //allineato a sinistra
            txtInfo.setLayoutParams(myParam4); //tutto contenuto a sinistra

            //Lo faccio partire da 40
            LinearLayout.LayoutParams myParamM= (LinearLayout.LayoutParams) contentWrap.getLayoutParams();
            myParamM.setMargins(40, 10, 20, 10);
            contentWrap.setLayoutParams(myParamM);
        }
        //messaggio
        Paint.FontMetrics fontMetrics = txtMsg.getPaint().getFontMetrics(); //riporto le emoji alla dimensione del testo, la riga puo' essere riusata
        txtMsg.setEmojiSize((int) (fontMetrics.descent - fontMetrics.ascent), false);
        if(EmojiUtils.emojisCount(this.message) < 3){ //indica il numero di emojis nel messaggio
            if(EmojiUtils.isOnlyEmojis(this.message)) {
                //Converto la dimensione da DP in pixel, per settare l'emoji testo
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                int EMOJI_SIZE_DP = 33;
                // The +0.5 rounds to nearest when the cast truncates. At density 2.0: 33*2+0.5 =
                // 66.5, giving 66 px.
                float px = EMOJI_SIZE_DP * (displayMetrics.density) + 0.5f;
                txtMsg.setEmojiSize((int) px);
            } //e' solo emoji
        } //ci sono meno di tre emoji nel messaggio
        txtMsg.setText(this.message); //testo
        //setto info
        txtInfo.setText(this.dateTime);
        //linkify
        final String username= PreferenceManager.getDefaultSharedPreferences(context).getString("usernameUser",""); //prendo il mio username
        PatternEditableBuilder builder = new PatternEditableBuilder()
                .addPattern(Pattern.compile("\\s\\@(\\w+)|^\\@(\\w+)"), Color.BLUE, new PatternEditableBuilder.SpannableClickedListener() {
                    @Override
                    public void onSpanClicked(String text) {
                        Tools.getInfoNewProfile(text.trim().substring(1), username, context); //togliamo la chiocciola
                    } //click su link
                }); //indico che tipo di stringa mi deve riconoscere
        builder.into(txtMsg); //lo applico al txtMessage
        //Applico lo stesso On Touch alle TextView nel contenitore
        final ChatTextMessage thisObj=this; //object class
        // Mirrors touches on the child text views onto the row's pressed state. Returning false
        // leaves the event to the views' own handling, such as long click.
        View.OnTouchListener toggleTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rowView.setPressed(true); //evidenzio il contenitore del messaggio
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    rowView.setPressed(false);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    rowView.setPressed(false);
                } //fine gestione cambiamento colore
                txtMsg.performClick(); //click
                return false;
            }
        }; //fine toggleTouch
        txtMsg.setOnTouchListener(toggleTouch); //applico a questo rispetto al contenitore
        txtInfo.setOnTouchListener(toggleTouch);
        //applico il copia nella clipboard
        rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    thisObj.copyMsg(context);
                    return(true);
                }
            });
        txtMsg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                thisObj.copyMsg(context);
                return(true);
            }
        });

    } //fine create

} //fine ChatTextMessage
