package sova.api.execute;

import com.vk.common.PaginationParser;
import com.vk.common.VkPaginationList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.api.Document;

/**
 * The documents screen in one call (execute.getDocuments): the first page of the owner's documents,
 * the tabs with their counts ("types": the all tab has id -1) and whether the owner may add documents.
 */
public class ExecuteDocumentsRequest extends ApiRequest2<ExecuteDocumentsRequest.ExecuteDocsResponse> {

    public ExecuteDocumentsRequest(int ownerId) {
        super("execute.getDocuments");
        param("owner_id", ownerId);
        param("count", 50);
    }

    @Override
    public Object parse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        ExecuteDocsResponse out = new ExecuteDocsResponse();
        out.docs = PaginationParser.parsePage(r.optJSONObject("docs"), Document.PARSER);
        out.docsEnabled = r.optInt("docs_enabled") == 1;
        JSONArray types = r.optJSONArray("types");
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            ExecuteDocsItem item = new ExecuteDocsItem();
            item.typeId = t.optInt("id");
            item.count = t.optInt("count");
            item.title = t.optString("name");
            out.items.add(item);
        }
        return out;
    }

    public static class ExecuteDocsResponse {
        public ArrayList<ExecuteDocsItem> items = new ArrayList<>();
        public VkPaginationList<Document> docs;
        /** The owner may add documents. */
        public boolean docsEnabled;
    }

    /** A tab: a document type (-1: all) with its count and title. */
    public static class ExecuteDocsItem {
        public int typeId;
        public int count;
        public String title;
    }
}
