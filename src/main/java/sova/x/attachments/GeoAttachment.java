/*
 * Shows a geographic location attached to content in one of four forms chosen by displayType, and
 * opens it when tapped. getView builds a one-line signature (1), a common icon row (2), an
 * inflated map card (3) or, for any other value, a 300 by 130 dp map image with a marker. Every
 * form routes clicks to openLocation. getImageUrl and bindView supply the map picture and load it
 * into the view's R.id.map image, with a placeholder that also depends on displayType. serializeTo
 * and the private Serializer constructor write and read the same seven fields in the same order.
 */
package sova.x.attachments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.core.serialize.Serializer;
import com.vk.imageloader.view.VKSnippetImageView;

import sova.x.Density;
import sova.x.Navigator;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.ViewUtils;
import sova.x.fragments.location.GeoPlaceFragment;
import sova.x.ui.FlowLayout;
import sova.app.utils.ActivityUtils;

public class GeoAttachment extends Attachment implements AttachmentBinder {
    /**
     * Picks the view form: 1 is the signature, 2 the common row, 3 the map card, and anything else
     * the map snippet. It defaults to 0.
     */
    public int displayType;
    public String address;
    public double latitude;
    public double longitude;
    /**
     * Positive values mark a known place and change both the image source and what a tap opens.
     * The default is -1.
     */
    public int placeId;
    public String subtitle;
    public String title;

    public GeoAttachment() {
        super();
        this.placeId = -1;
        this.displayType = 0;
    }

    public GeoAttachment(final double latitude, final double longitude, final String title, final String subtitle, final int placeId, final String address, final int displayType) {
        super();
        this.placeId = -1;
        this.displayType = 0;
        this.latitude = latitude;
        this.longitude = longitude;
        this.placeId = placeId;
        this.displayType = displayType;
        // Null or empty strings are not stored, so those fields stay null rather than empty.
        if (title != null && title.length() > 0) {
            this.title = title;
        }
        if (subtitle != null && subtitle.length() > 0) {
            this.subtitle = subtitle;
        }
        if (address != null && address.length() > 0) {
            this.address = address;
        }
    }

    public static final Serializer.Creator<GeoAttachment> CREATOR;

    @Override
    public final View createView(final Context context) {
        // Passes null so that getView builds a fresh view instead of reusing one.
        return this.getView(context, null);
    }

    @Override
    public final View getView(final Context context, View view) {
        if (this.displayType == 1) {
            if (view == null) {
                view = Attachment.obtainView(context, "signature");
            }
            String label = null;
            // Builds the label from whichever of title and subtitle are non-empty. "Cafe" and
            // "Center" give "Cafe, Center", "Cafe" alone gives "Cafe", and with neither the
            // generic place string is shown.
            if (!TextUtils.isEmpty(this.title) && !TextUtils.isEmpty(this.subtitle)) {
                label = this.title + ", " + this.subtitle;
            } else if (!TextUtils.isEmpty(this.title)) {
                label = this.title;
            } else if (!TextUtils.isEmpty(this.subtitle)) {
                label = this.subtitle;
            } else {
                label = context.getString(R.string.place);
            }
            ((TextView)view.findViewById(R.id.attach_title)).setText(label);
            ((TextView)view.findViewById(R.id.attach_title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checkin, 0, 0, 0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    // Uses the clicked view's context rather than the context the view was built
                    // with.
                    openLocation(GeoAttachment.this, v.getContext());
                }
            });
            return view;
        }
        else if (this.displayType == 2) {
            if (view == null) {
                view = Attachment.obtainView(context, "common");
            }
            ((TextView)view.findViewById(R.id.attach_title)).setText(this.title);
            ((TextView)view.findViewById(R.id.attach_subtitle)).setText(this.subtitle);
            ((ImageView)view.findViewById(R.id.attach_icon)).setImageResource(ViewUtils.resolveAttr(context, R.attr.ic_attach_checkin));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    openLocation(GeoAttachment.this, v.getContext());
                }
            });
            return view;
        }
        else if (this.displayType == 3) {
            // Form 3 and the default form ignore the view passed in and always build a new one.
            final View inflate = View.inflate(context, R.layout.attach_map, null);
            ((TextView)inflate.findViewById(R.id.attach_title)).setText(this.title);
            ((TextView)inflate.findViewById(R.id.attach_subtitle)).setText(this.subtitle);
            inflate.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    openLocation(GeoAttachment.this, context);
                }
            });
            final FlowLayout.LayoutParams mapParams = new FlowLayout.LayoutParams();
            // The card spans the content width minus side padding on both sides. For example, 1000
            // - 2 * 24 = 952 px.
            mapParams.width = NewsEntry.getContentWidth() - context.getResources().getDimensionPixelOffset(R.dimen.post_side_padding_btn) * 2;
            mapParams.height = FlowLayout.LayoutParams.WRAP_CONTENT;
            mapParams.breakBefore = true;
            inflate.setLayoutParams(mapParams);
            return inflate;
        }
        else {
            final FrameLayout frameLayout = new FrameLayout(context);
            final VKSnippetImageView mapImage = new VKSnippetImageView(context);
            mapImage.setId(R.id.map);
            mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image is 300 by 130 dp, matching the 300 and 130 passed to staticMapUrl in
            // getImageUrl.
            mapImage.setLayoutParams(new FrameLayout.LayoutParams(Density.dp(300.0f), Density.dp(130.0f)));
            frameLayout.addView(mapImage);
            final ImageView mapMarker = new ImageView(context);
            mapMarker.setImageResource(R.drawable.map_marker);
            // The marker sits centered 32 dp below the top.
            final FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            markerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            markerParams.topMargin = Density.dp(32.0f);
            mapMarker.setLayoutParams(markerParams);
            frameLayout.addView(mapMarker);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    openLocation(GeoAttachment.this, context);
                }
            });
            return frameLayout;
        }
    }

    @Override
    public final String getImageUrl() {
        // Form 1 shows no image, so it has no URL.
        if (this.displayType == 1) {
            return null;
        }
        // For a known place the address string is what gets loaded. Otherwise a static map of the
        // coordinates is requested at 300 by 130.
        if (this.placeId > 0) {
            return this.address;
        }
        return Density.staticMapUrl(this.latitude, this.longitude, 300, 130);
    }

    @Override
    public final void bindView(final View view) {
        final VKSnippetImageView mapImage = (VKSnippetImageView)view.findViewById(R.id.map);
        // Only views that contain R.id.map, such as the default map snippet, are loaded. Other
        // views are left untouched.
        if (mapImage != null) {
        	Drawable placeholder = null;
        	// The placeholder depends on the form: a translucent black fill for 0, the check-in
        	// icon for 2, a gray placeholder for 3, and none for 1 or any other value.
        	if (this.displayType != 0) {
        		switch (displayType) {
                	case 2:
                		placeholder = view.getContext().getResources().getDrawable(ViewUtils.resolveAttr(view.getContext(), R.attr.ic_attach_checkin));
                		break;
                	case 3:
                		placeholder = view.getContext().getResources().getDrawable(R.drawable.attach_fb_placeholder_gray);
                		break;
        		}
        	} else {
        		placeholder =  new ColorDrawable(0x44000000);
        	}
            mapImage.setPlaceholderImage(placeholder);
            mapImage.load(this.getImageUrl());
        }
    }

    // Known places open their own screen, other locations go to an external map app.
    static void openLocation(final GeoAttachment attachment, final Context context) {
        if (attachment.placeId > 0) {
            GeoPlaceFragment.builder(attachment, false).show(context);
            return;
        }
        // Builds a geo URI that centers at zoom 18 and puts a pin on the same point, such as
        // geo:55.75,37.62?z=18&q=55.75,37.62. If no activity can handle it, or starting fails in
        // any other way, the catch shows an error on the hosting activity instead of letting the
        // exception escape.
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("geo:" + attachment.latitude + "," + attachment.longitude + "?z=18&q=" + attachment.latitude + "," + attachment.longitude)));
        }
        catch (Throwable t) {
            Navigator.showError(ActivityUtils.getActivity(context), false);
        }
    }

    @Override
    public final FlowLayout.LayoutParams getLayoutParams() {
        return null;
    }
    
    @Override
    public final void serializeTo(final Serializer serializer) {
        // The field order here must match the Serializer constructor below.
        serializer.writeDouble(this.latitude);
        serializer.writeDouble(this.longitude);
        serializer.writeString(this.title);
        serializer.writeString(this.subtitle);
        serializer.writeInt(this.placeId);
        serializer.writeString(this.address);
        serializer.writeInt(this.displayType);
    }
    
    private GeoAttachment(final Serializer serializer) {
        // These defaults are overwritten right away by the values read from the stream below.
        this.placeId = -1;
        this.displayType = 0;
        this.latitude = serializer.readDouble();
        this.longitude = serializer.readDouble();
        this.title = serializer.readString();
        this.subtitle = serializer.readString();
        this.placeId = serializer.readInt();
        this.address = serializer.readString();
        this.displayType = serializer.readInt();    
    }
    
    static {
        // The CREATOR rebuilds instances through the private constructor, the only constructor
        // that reads from a stream.
        CREATOR = new Serializer.CreatorAdapter() {
            @Override
            public final Object createFromSerializer(final Serializer serializer) {
                return new GeoAttachment(serializer);
            }
            
            @Override
            public final Object[] newArray(final int n) {
                return new GeoAttachment[n];
            }
        };
    }
}
