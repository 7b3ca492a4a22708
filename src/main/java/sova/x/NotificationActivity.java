/*
 * Shows a one-off notification as a dialog, taking its content either from a UserNotification
 * parcel extra or from the plain string extras that createIntent writes. A logout receiver is
 * registered in onCreate and unregistered in onDestroy. The dialog has a single close button when
 * there is nothing to open, or a view button plus close when a target is present. Every button and
 * a cancel finish the activity, and a UserNotification, when present, is told whether it was acted
 * on or dismissed.
 */
package sova.x;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.vk.common.links.LinkRouter;

import sova.x.activities.LogoutReceiver;
import sova.x.data.UserNotification;

public class NotificationActivity extends Activity
{
    private LogoutReceiver logoutReceiver = null;

    
    /**
     * Stores link under the key url, which onCreate reads into its link variable and later opens
     * through LinkRouter; nothing here writes the key link.
     */
    public static Intent createIntent(Context context, String title, String body, String button, String link)
    {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", body);
        intent.putExtra("button", button);
        intent.putExtra("url", link);
        return intent;
    }
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        logoutReceiver = LogoutReceiver.register(this);

        Intent intent = getIntent();
        
        // When this extra is present it takes precedence, and all string extras are ignored.
        UserNotification notification = intent.getParcelableExtra("user_notification");
        
        String title;
        String body;
        String url;
        String link;
        String button;
        
        if (notification == null)
        {
            // Falls back to the notification string resource when no title extra is given. The
            // extra named link lands in url and the one named url lands in link, and the two are
            // opened differently below.
            title = intent.hasExtra("title") ? intent.getStringExtra("title") : getResources().getString(R.string.notification);

            body = intent.getStringExtra("message");
            url = intent.hasExtra("link") ? intent.getStringExtra("link") : null;
            button = intent.hasExtra("button") ? intent.getStringExtra("button") : null;
            link = intent.hasExtra("url") ? intent.getStringExtra("url") : null;
        }
        else
        {
            title = notification.title;
            body = notification.subtitle;
            url = notification.link;
            button = notification.buttonText;
            // A UserNotification supplies only url, so its view button always opens it with an
            // ACTION_VIEW intent rather than LinkRouter.
            link = null;
        }
        
        // body is parsed as HTML, so markup in the message is rendered.
        AlertDialog.Builder builder = new AlertDialogs.AlertDialogBuilder(this)
        .setTitle(title)
        .setMessage(Html.fromHtml(body))
        .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // A back press or outside tap counts as a dismissal, not an action.
                    if (notification != null)
                        notification.onDismiss(NotificationActivity.this);
                    NotificationActivity.this.finish();
                }
            });
        
        // With neither target, a single button labelled with button, or with close when that is
        // empty, reports an action and finishes.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(link))
        {
            builder.setPositiveButton(TextUtils.isEmpty(button) ? getString(R.string.close) : button,
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (notification != null)
                        notification.onAction(NotificationActivity.this, true);
                    NotificationActivity.this.finish();
                }
            });
        }
        else
        {
            // finalUrl holds link and finalLink holds url; when both are set, link wins and goes
            // to LinkRouter.
            final String finalButton = TextUtils.isEmpty(button) ? getString(R.string.view) : button;
            final String finalUrl = link;
            final String finalLink = url;

            builder.setPositiveButton(finalButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialoginterface, int i)
                {
                    if (!TextUtils.isEmpty(finalUrl))
                        LinkRouter.openLink(NotificationActivity.this, finalUrl);
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                   Uri.parse(finalLink));
                        NotificationActivity.this.startActivity(intent);
                    }

                    if (notification != null)
                        notification.onAction(NotificationActivity.this, true);
                    NotificationActivity.this.finish();
                }
            }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if(notification != null)
                        notification.onDismiss(NotificationActivity.this);
                    NotificationActivity.this.finish();
                }

            });
        }

        builder.show();

    }
    
    protected void onDestroy()
    {
        // Pairs with the register call in onCreate so the receiver does not outlive the activity.
        logoutReceiver.unregister();
        super.onDestroy();
    }

}
