/*
 * Uploads local files to S3 with the AWS TransferUtility. upload stores a file under
 * QuickstartPreferences.FILES_URL plus its name and runs a callback once the transfer reports
 * COMPLETED. uploadFile does the work for any key and listener, and shows an Alert instead when
 * the upload call throws.
 */
package skaf.warrior;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;

import java.io.File;

public class HandlerUploads {
    static void uploadFile(Context context, String path, File file, TransferListener listener) {
        AmazonS3 s3Client = Tools.createAmazonS3Client();

        TransferUtility transferUtility =
                TransferUtility.builder()
                        .context(context)
                        .s3Client(s3Client)
                        .build();

        // Registers the SDK's network-loss handler, which TransferUtility uses to pause and resume
        // transfers when connectivity changes.
        TransferNetworkLossHandler.getInstance(context);

        TransferObserver uploadObserver;
        try {
            // The bucket name is fixed and path is the object key. The transfer itself runs in the
            // background, so only errors from starting it reach the catch below; later failures go
            // to the listener's onError.
            uploadObserver =
                    transferUtility.upload("filesocialchan1",
                            path,
                            file);
            uploadObserver.setTransferListener(listener);
        }
        catch (Exception ex) {
            Intent intAlert = new Intent(context,Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intAlert.putExtra("title",context.getString(R.string.incompatibleFileTitle));
            intAlert.putExtra("message",context.getString(R.string.incompatibleFile));
            context.startActivity(intAlert);
        }
    }

    /**
     * Uploads the file under "files/" and runs whenStored once S3 has it.
     */
    static void upload(Context context, File file, final Runnable whenStored) {
        uploadFile(context, QuickstartPreferences.FILES_URL + file.getName(), file, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Other states, FAILED and CANCELED among them, never run whenStored; errors are
                // only printed below.
                if (state == TransferState.COMPLETED) whenStored.run();
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
            }
        });
    }
}
