package sova.x.fragments.money;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.dto.money.MoneyTransfer;
import com.vk.imageloader.view.VKCircleImageView;

import java.util.ArrayList;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.TimeUtils;
import sova.x.api.money.GetTransfers;
import sova.x.data.VKList;

/**
 * The menu's money transfers screen, in its plainest form: the user's transfers (money.getTransfers),
 * one row each with the other user's photo and name, the signed amount and the date.
 */
public class MoneyTransfersFragment extends LoaderFragment {

    private final ArrayList<MoneyTransfer> transfers = new ArrayList<>();
    private final RecyclerView.Adapter<TransferHolder> adapter = new RecyclerView.Adapter<TransferHolder>() {
        @Override
        public TransferHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TransferHolder(parent);
        }

        @Override
        public void onBindViewHolder(TransferHolder holder, int position) {
            holder.bind(transfers.get(position));
        }

        @Override
        public int getItemCount() {
            return transfers.size();
        }
    };
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g(R.string.menu_payments);
        M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected void a() {
        request = new GetTransfers(0, 100).setCallback(new ResultListener<VKList<MoneyTransfer>>() {
            @Override
            public void onResult(VKList<MoneyTransfer> result) {
                request = null;
                transfers.clear();
                if (result != null) {
                    transfers.addAll(result);
                }
                adapter.notifyDataSetChanged();
                b();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
                MoneyTransfersFragment.this.onError(error.message);
            }
        }).exec();
    }

    @Override
    public void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    static final class TransferHolder extends RecyclerView.ViewHolder {
        final VKCircleImageView photo;
        final TextView name;
        final TextView info;

        TransferHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(64)));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Screen.dp(12), 0, Screen.dp(12), 0);
            photo = new VKCircleImageView(parent.getContext());
            row.addView(photo, new LinearLayout.LayoutParams(Screen.dp(40), Screen.dp(40)));
            LinearLayout texts = new LinearLayout(parent.getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(Screen.dp(12), 0, 0, 0);
            name = new TextView(parent.getContext());
            info = new TextView(parent.getContext());
            texts.addView(name);
            texts.addView(info);
            row.addView(texts);
        }

        void bind(MoneyTransfer t) {
            if (t.getUser() != null) {
                name.setText(t.getUser().fullName);
                photo.load(t.getUser().photo);
            } else {
                name.setText(null);
            }
            String sign = t.isIncoming() ? "+" : "\u2212";
            info.setText(sign + t.getFormattedAmount() + " " + t.getCurrencySymbol() + " \u00b7 " + TimeUtils.formatDate(t.date, false));
        }
    }
}
