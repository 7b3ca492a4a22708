/*
 * A tap on a row looks up that row's reason code and sends one report request built from the
 * intent's extras. The request is kept in a field so that leaving the screen cancels it. On
 * success the screen closes; on failure it shows the error and stays open, so the user can pick a
 * reason again.
 */
package sova.x;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.execute.ReportContentRequest;

/**
 * Reports an item (extras "itemID", "ownerID", "type", "refer"): the user picks a reason from
 * R.array.report_types; the report is sent and the screen closes with RESULT_OK.
 */
public class ReportContentActivity extends VKActivity {

    /** The API's reason code for each row of R.array.report_types. */
    public static final int[] REASONS = {0, 1, 2, 3, 4, 5, 6};

    /**
     * Holds the latest report sent; each tap replaces it, so onDestroy cancels only the last one.
     */
    private ApiRequest2 request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.report_content);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.report_types)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // REASONS is indexed by row position, so it needs at least as many entries as
                // R.array.report_types has rows, or a tap on a later row throws.
                send(REASONS[position]);
            }
        });
        setContentView(list);
    }

    private void send(int reason) {
        // Missing ownerID or itemID extras are sent as 0.
        request = new ReportContentRequest(getIntent().getIntExtra("ownerID", 0), getIntent().getIntExtra("itemID", 0),
                getIntent().getStringExtra("type"), getIntent().getStringExtra("refer"), reason, null)
                .setCallback(new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        Toast.makeText(ReportContentActivity.this, R.string.report_sent, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        Toast.makeText(ReportContentActivity.this, error.message, Toast.LENGTH_SHORT).show();
                    }
                }).exec();
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }
}
