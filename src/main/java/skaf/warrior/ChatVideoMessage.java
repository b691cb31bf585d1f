package skaf.warrior;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a video message onto reusable row views and opens the full-screen viewer on click.
 */
public class ChatVideoMessage extends ChatMessage {
    /*
    Classe per il messaggio video, usata per generare il layout.
     */

    public String urlVideo;
    public ArrayList<String> urlsArray = new ArrayList<>(); //array per scorrere i media
    private View savedView=null;

    /**
     * Builds a chooser that offers both saving through SaveVidChat and playing in an external app.
     */
    private void saveVid(Context context)
    {
        //salvo il video
        Intent save = new Intent(context, SaveVidChat.class); //creo l'intent passando l'indirizzo web
        save.putExtra("urlVideo", this.urlVideo); //prendo l'indirizzo del video

        //preparo il video per aprire l'applicazione esterna
        Intent playerIntent = new Intent(Intent.ACTION_VIEW);
        Uri dataUri = Uri.parse(this.urlVideo); //indirizzo del video
        if(Tools.isFile(this.urlVideo)) { dataUri = Uri.parse("file://" + this.urlVideo); } //passa da file
        playerIntent.setDataAndType(dataUri, "video/*");
        Intent chooser;
        // From API 19 the save intent is the chooser's base, and each player found is added as an
        // explicit initial intent. Below 19 the roles are swapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //API >= 19
            chooser = Intent.createChooser(save, context.getString(R.string.chooserVidChat));
            List<Intent> allIntents = new ArrayList<>();
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> listCast = packageManager.queryIntentActivities(playerIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : listCast) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(playerIntent); //creo un altro intent
                targetedShareIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                targetedShareIntent.setPackage(packageName);
                targetedShareIntent.setDataAndType(dataUri, "video/*");
                allIntents.add(targetedShareIntent);
            }
            // EXTRA_INITIAL_INTENTS expects a Parcelable array, not a List.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[]{}));
        } else {
            chooser = Intent.createChooser(playerIntent, context.getString(R.string.chooserVidChat));
            Intent[] intentArray = new Intent[1];
            intentArray[0] = save;
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        } //fine codice
        context.startActivity(chooser); //che mostro
    } //fine saveVid

    public void create(FrameLayout contentVideo, final Activity context, TextView txtInfo, LinearLayout contentWithBG, LinearLayout content, LinearLayout contentWrap)
    {
        // Same mirroring as the text message, with smaller margins: 6 and 23 pixels.
        if(isMe)
        {
            final int theColor= Tools.getDrawableInMessageColor(context); //indica il colore
            contentWithBG.setBackgroundResource(theColor); //cambio colore
            //in questo modo il testo a destra
            LinearLayout.LayoutParams myParam=(LinearLayout.LayoutParams) contentWithBG.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam.gravity= Gravity.RIGHT; //allineato a destra
            contentWithBG.setLayoutParams(myParam); //tutto contenuto a destra

            RelativeLayout.LayoutParams myParam2=(RelativeLayout.LayoutParams) content.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0); //tolgo il monito che e' attaccato a sinistra
            myParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); //lo faccio attaccare a destra
            content.setLayoutParams(myParam2); //tutto contenuto a destra

            //tutto attaccato a destra
            LinearLayout.LayoutParams myParam4=(LinearLayout.LayoutParams) txtInfo.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam4.gravity= Gravity.RIGHT; //allineato a destra
            txtInfo.setLayoutParams(myParam4); //tutto contenuto a destra

            LinearLayout.LayoutParams myParamM= (LinearLayout.LayoutParams) contentWrap.getLayoutParams();
            myParamM.setMargins(6, 5, 23, 5); //left, top, right, bottom
            contentWrap.setLayoutParams(myParamM);
        }
        else
        {
            contentWithBG.setBackgroundResource(R.drawable.out_message2_bg); //cambio colore
            LinearLayout.LayoutParams myParam=(LinearLayout.LayoutParams) contentWithBG.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam.gravity= Gravity.LEFT; //allineato a sinistra
            contentWithBG.setLayoutParams(myParam); //tutto contenuto a sinistra

            RelativeLayout.LayoutParams myParam2=(RelativeLayout.LayoutParams) content.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0); //tolgo il monito che e' attaccato a destra
            myParam2.addRule(RelativeLayout.ALIGN_PARENT_LEFT); //lo faccio attaccare a sinistra
            content.setLayoutParams(myParam2); //tutto contenuto a sinistra

            //tutto attaccato a sinistra
            LinearLayout.LayoutParams myParam4=(LinearLayout.LayoutParams) txtInfo.getLayoutParams(); //prendo il layout per settare il gravity giusto
            myParam4.gravity= Gravity.LEFT; //allineato a sinistra
            txtInfo.setLayoutParams(myParam4); //tutto contenuto a sinistra

            LinearLayout.LayoutParams myParamM= (LinearLayout.LayoutParams) contentWrap.getLayoutParams();
            myParamM.setMargins(23, 5, 6, 5); //left, top, right, bottom
            contentWrap.setLayoutParams(myParamM);
        }

        //Quando si clicca sul video, apro il visualizzatore a schermo intero
        contentVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //controlla i permessi prima di aprire il visualizzatore
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Intent FullScreen = new Intent(context, MediaViewerChat.class); //apro l'activity che visualizza il full screen
                        FullScreen.putExtra("url", urlVideo); //video
                        // Passes the whole media list so the viewer can move between the chat's
                        // media.
                        FullScreen.putExtra("array", urlsArray); //tutti i media della chat per poter scorrere avanti
                        context.startActivity(FullScreen);
                    } //fine run
                };
                Tools.verifyPermissions(context, r); //permessi
            } //fine onClick
        }); //fine setOnClickListener

        //setto info
        txtInfo.setText(this.dateTime);

    }

} //fine ChatVideoMessage
