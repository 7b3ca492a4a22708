/*
 * Builds a vertical list of tappable text rows for managing one community, each row starting
 * another screen and handing it this screen's arguments. The services and managers rows appear
 * only when "level" is 3 or more, and the services row opens the public-page variant when "type"
 * is 2. The members and links rows are always added. Rows appear in the order of the addSection
 * calls: services, members, managers, links.
 */
package sova.x.fragments.groupadmin;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;

import me.brasavel.appkit.fragments.ToolbarFragment;
import sova.x.R;

/**
 * A community's management: its sections (services, members, managers, links), each opening its screen with
 * this screen's arguments: "id" (the community's id), "title", "level" (the admin level: 3 administrator),
 * "type" (2 a public page) and "access".
 */
public class GroupAdminFragment extends ToolbarFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getArguments().getString("title"));
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // Level 3 or higher counts as administrator, so level 2 gets only the members and links
        // rows.
        boolean administrator = getArguments().getInt("level") >= 3;
        if (administrator) {
            // For example, type 2 opens PublicServicesFragment and any other type opens
            // ServicesFragment.
            addSection(list, R.string.group_services, getArguments().getInt("type") == 2 ? PublicServicesFragment.class : ServicesFragment.class);
        }
        addSection(list, R.string.group_members, MembersFragment.class);
        if (administrator) {
            addSection(list, R.string.group_managers, ManagersFragment.class);
        }
        addSection(list, R.string.group_links, LinksFragment.class);
        return list;
    }

    /**
     * The title is a string resource id, and each call appends one row at the bottom.
     */
    private void addSection(LinearLayout list, int title, final Class<? extends Fragment> screen) {
        TextView row = new TextView(list.getContext());
        row.setText(title);
        row.setTextSize(16);
        // The padding is given in dp so rows keep the same size across screen densities.
        row.setPadding(Screen.dp(16), Screen.dp(14), Screen.dp(16), Screen.dp(14));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opened screen gets this screen's arguments, so it reads the same "id",
                // "level" and other keys.
                FragmentLauncher.start(screen, getArguments(), getActivity());
            }
        });
        list.addView(row);
    }
}
