/*
 * Header row above a document chooser list with two buttons: one picks images from the gallery and
 * one picks files from storage. The constructor tints each button's icon blue and makes the holder
 * the click listener for both. bind does nothing, because the row shows no data of its own.
 * onClick picks the action by view id. It then reads the bound item as the chooser fragment and
 * starts the pick through DocumentActions, so that fragment must be set as the item before a tap.
 */
package sova.x.ui.documents;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;
import com.vk.documents.list.DocumentActions;

import sova.x.R;
import sova.x.fragments.documents.DocumentsChooserFragment;
import sova.ui.holder.BaseHolder;

public final class DocumentHeaderHolder extends BaseHolder implements View.OnClickListener {
	public DocumentHeaderHolder(ViewGroup root) {
		super(R.layout.choice_document_header, root);
		Context ctx = itemView.getContext();
		TextView fromCamera = (TextView) findView(R.id.load_from_gallery);
		// The tinted icon goes in the left slot; the top, right and bottom slots are cleared with
		// null.
		fromCamera.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_gallery_24), ContextCompat.getColor(ctx, R.color.header_blue)), null, null, null);
		TextView fromFiles = (TextView) findView(R.id.load_from_storage);
		fromFiles.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_upload_24), ContextCompat.getColor(ctx, R.color.header_blue)), null, null, null);
		fromCamera.setOnClickListener(this);
		fromFiles.setOnClickListener(this);
	}

	@Override
	public final void bind(Object o) {
	}

	@Override
	public final void onClick(View v) {
		DocumentsChooserFragment fragment;
		switch (v.getId()) {
			case R.id.load_from_gallery:
				// getItem() must hold the DocumentsChooserFragment, or this cast throws.
				fragment = (DocumentsChooserFragment) getItem();
				DocumentActions.Companion companion = DocumentActions.Companion;
				// The image limit comes from the fragment's "limit" argument. Bundle.getInt gives
				// 0 when that key is absent.
				DocumentActions.Companion.pickImages(fragment, fragment.getArguments().getInt("limit"));
				break;
			case R.id.load_from_storage:
				fragment = (DocumentsChooserFragment) getItem();
				companion = DocumentActions.Companion;
				DocumentActions.Companion.pickFiles(fragment);
				break;
		}
	}
}
