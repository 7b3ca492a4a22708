/*
 * A dialog fragment that creates a community from a name, a type (event, group or public page)
 * and, for public pages, a subtype chosen from a spinner. updateSubmitButton keeps OK enabled only
 * for valid input. On click, the checked radio id becomes an API type string, and
 * CreateGroupRequest is sent with the spinner index plus one. On success the group is cached
 * through Groups.save, the dialog closes and the new group's profile opens.
 */
package sova.x;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.vk.profile.base.BaseProfileFragment;

import sova.x.AlertDialogs.AlertDialogBuilder;
import sova.api.ApiCallback2;
import sova.api.Group;
import sova.api.groups.CreateGroupRequest;
import sova.x.data.Groups;
import sova.x.ui.CheckableRelativeLayout;
import sova.x.ui.CompoundRadioGroup;

public class CreateGroupDialog extends DialogFragment {

	/**
	 * Loaded in onCreate, so it is ready before onCreateDialog builds the adapter. Its last entry
	 * serves as the "not chosen" placeholder.
	 */
	private String[] publicTypes;
	
	private TextView nameView;
	private CompoundRadioGroup groupTypeGroup;
	Spinner publicTypeSpinner;
	private View positiveButton;
	
	/**
	 * Stays -1 until the spinner reports a selection, and then holds the adapter position.
	 */
	int selectedPublicType = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		publicTypes = getResources().getStringArray(R.array.public_types);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialogBuilder(getActivity()).setTitle(R.string.action_create_group).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);
		View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.group_create_dialog, null);
		
		nameView = (TextView) dialogContent.findViewById(R.id.name);
		nameView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		});

		groupTypeGroup = (CompoundRadioGroup) dialogContent.findViewById(R.id.group_type);
		publicTypeSpinner = (Spinner) dialogContent.findViewById(R.id.public_type);
		// Sets the spinner's first visibility from the current check, before the listener below
		// takes over.
		publicTypeSpinner.setVisibility(groupTypeGroup.getCheckedId() == R.id.public_page? View.VISIBLE : View.GONE);
		
		groupTypeGroup.setOnCheckedChangeListener(new CheckableRelativeLayout.CheckedChangedListener() {
			@Override
			public void onCheckedChanged2(View v, boolean checked) {
				publicTypeSpinner.setVisibility(v.getId() == R.id.public_page? View.VISIBLE : View.GONE);
				updateSubmitButton();
			}
		});
		// The default is "group". positiveButton is still null here, so the updateSubmitButton
		// call from the listener does nothing until onStart.
		groupTypeGroup.setCheckedId(R.id.group);
		
		// The last entry is kept out of the list; it is the preselected "not chosen" item
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, publicTypes) {
			 @Override
			 public int getCount() {
				 // With 5 entries, the dropdown lists 4, while setSelection(4) still shows the
				 // fifth as the preselected placeholder.
				 return super.getCount() - 1;
			 }
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		publicTypeSpinner.setAdapter(adapter);
		publicTypeSpinner.setSelection(publicTypes.length - 1);
		publicTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The position can be the placeholder index; updateSubmitButton rejects it for
				// public pages.
				selectedPublicType = pos;
				updateSubmitButton();
			}
		});
		
		return builder.setView(dialogContent).create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The button exists only once the dialog is shown, so it is fetched here. Its listener is
		// replaced so that a click does not dismiss the dialog on its own.
		positiveButton = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		updateSubmitButton();
		positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String type = null;
				switch (groupTypeGroup.getCheckedId()) {
				case R.id.event:
					type = "event";
					break;
				case R.id.group:
					type = "group";
					break;
				case R.id.public_page:
					type = "public";
					break;
				}
				if (type != null) {
					// The subtype is sent for every type: position 0 becomes 1, and -1 (nothing
					// selected) becomes 0.
					new CreateGroupRequest(nameView.getText().toString(), type, selectedPublicType + 1).setCallback(new ApiCallback2(CreateGroupDialog.this) {
						@Override
						public void onSuccess(Object result) {
							Group group = (Group) result;
							Groups.save(group);
							dismiss();
							// The profile is opened with the negated group id.
							new BaseProfileFragment.ProfileArgs(-group.id).open(getActivity());
						}
					}).wrapProgress(getActivity()).exec();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops view references along with the view; updateSubmitButton checks positiveButton for
		// null before using the others.
		nameView = null;
		groupTypeGroup = null;
		positiveButton = null;
	}
	
	/**
	 * Enables OK when the name is non-empty and, for public pages, the selection lies in
	 * 0..length-2. With 5 entries, positions 0–3 pass, and 4 (the placeholder) or -1 fail.
	 */
	final void updateSubmitButton() {
		if (positiveButton != null) {
			positiveButton.setEnabled(nameView.getText().length() > 0 && (groupTypeGroup.getCheckedId() != R.id.public_page || selectedPublicType >= 0 && selectedPublicType < publicTypes.length - 1));
		}
	}
}
