package sova.x.ui.documents;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.Density;
import sova.x.R;
import sova.x.TimeUtils;
import sova.api.ItemInfo;
import sova.ui.holder.BaseHolder;

/**
 * Row for one file-like item. Subclasses override bindInfo and onClick() to add thumbnails and selection
 * behaviour.
 */
public class DocumentItemHolder<T extends ItemInfo> extends BaseHolder implements View.OnClickListener, UsableRecyclerView.Clickable, UsableRecyclerView.LongClickable {
	protected final TextView titleView = (TextView) findView(R.id.docs_item_title);
	protected final TextView typeView = (TextView) findView(R.id.docs_item_type);
	protected final TextView infoView = (TextView) findView(R.id.docs_item_info);
	protected final VKImageView thumbView = (VKImageView) findView(R.id.docs_item_thumb);

	public DocumentItemHolder(@NonNull Context context) {
		super(R.layout.documents_item, context);
	}

	/**
	 * getCount() is formatted as a file size and getPosition() as a date, joined by a middle dot.
	 */
	protected void bindInfo(TextView info, T item) {
		info.setText(Density.formatFileSize(item.getCount(), getResources2()) + " \u00b7 " + TimeUtils.formatDate(item.getPosition()));
	}

	@Override
	public final boolean onLongClick() {
		return false;
	}

	@Override
	public void onClick() {
	}

	/**
	 * Clicks go to onClick(), which is empty here, so a plain row does nothing until a subclass
	 * overrides it.
	 */
	@Override
	public void onClick(View v) {
		onClick();
	}

	@Override
	public final void bind(Object value) {
		// The subtitle must be non-null. "docx" becomes "DOCX", "jpeg2" becomes "JPEG", and "gz"
		// stays whole as "GZ".
		ItemInfo doc = (ItemInfo) value;
		titleView.setText(doc.getTitle());
		// short type label, at most four upper-case characters
		typeView.setText(doc.getSubtitle().toUpperCase().substring(0, Math.min(doc.getSubtitle().length(), 4)));
		bindInfo(infoView, (T) doc);
	}
}
