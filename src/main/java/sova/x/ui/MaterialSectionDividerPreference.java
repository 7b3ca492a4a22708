package sova.x.ui;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import sova.x.R;

/**
 * A gap between two groups of a preference screen; MaterialPreferenceFragment draws no divider
 * line before it.
 */
public class MaterialSectionDividerPreference extends Preference {

	public MaterialSectionDividerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.material_section_divider);
		setSelectable(false);
	}

	public MaterialSectionDividerPreference(Context context) {
		this(context, null);
	}
}
