/*
 * Shows a place from a location attachment as a title, a second line and a button that opens a
 * geo: URI for its coordinates in whatever app handles it. Builder copies the attachment's fields
 * and the checkins flag into the argument bundle. onCreateContentView builds the views from that
 * bundle in code, with no layout resource.
 */
package sova.x.fragments.location;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;

import me.brasavel.appkit.fragments.ToolbarFragment;
import sova.x.R;
import sova.x.attachments.GeoAttachment;

/**
 * A known place of a location attachment: its title, address and point, and a button that shows the
 * point in a map app.
 */
public class GeoPlaceFragment extends ToolbarFragment {

    /**
     * Static entry point, since the Builder constructor is package-private.
     */
    public static Builder builder(GeoAttachment place, boolean checkins) {
        return new Builder(place, checkins);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.place);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final so that the click listener below can read the coordinates when the button is
        // tapped.
        final Bundle args = getArguments();
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16));
        TextView title = new TextView(inflater.getContext());
        title.setTextSize(20);
        title.setText(args.getString("title"));
        content.addView(title);
        String address = args.getString("address");
        TextView subtitle = new TextView(inflater.getContext());
        // The address wins, and an empty or missing address falls back to the subtitle.
        subtitle.setText(TextUtils.isEmpty(address) ? args.getString("subtitle") : address);
        content.addView(subtitle);
        Button map = new Button(inflater.getContext());
        map.setText(R.string.place_show_on_map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates are read at tap time, and a missing key gives 0.0; for example,
                // 55.75 and 37.62 become "55.75,37.62".
                String point = args.getDouble("latitude") + "," + args.getDouble("longitude");
                // If no installed app handles geo: URIs, the exception is swallowed and the tap
                // does nothing.
                try {
                    // The same point is used as both the map centre and the query, at zoom level
                    // 18.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?z=18&q=" + point)));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
        content.addView(map);
        return content;
    }

    /**
     * Launcher that fills the argument bundle, and show starts the screen at once.
     */
    public static class Builder extends FragmentLauncher {

        Builder(GeoAttachment place, boolean checkins) {
            super(GeoPlaceFragment.class);
            args.putInt("place_id", place.placeId);
            args.putString("title", place.title);
            args.putString("subtitle", place.subtitle);
            args.putString("address", place.address);
            args.putDouble("latitude", place.latitude);
            args.putDouble("longitude", place.longitude);
            // The checkins flag is stored next to the place fields under "checkins".
            args.putBoolean("checkins", checkins);
        }

        public void show(android.content.Context context) {
            startNow(context);
        }
    }
}
