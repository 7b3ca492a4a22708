package sova.x.api.money;

import com.vk.dto.money.MoneyTransfer;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.data.VKList;

/**
 * One money transfer, the transfer id of fromId to toId (money.getTransfers with its id), with the
 * profile of the user on the other side; null when the server has no such transfer.
 */
public class GetTransfer extends ApiRequest2<MoneyTransfer> {

    public GetTransfer(int id, int fromId, int toId) {
        super("money.getTransfers");
        param("transfer_ids", id);
        param("extended", 1);
        param("fields", "photo_100,first_name_gen,last_name_gen,first_name_dat,last_name_dat");
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        VKList<MoneyTransfer> list = (VKList<MoneyTransfer>) new GetTransfers(0, 1).parseResponse(response);
        return list.isEmpty() ? null : list.get(0);
    }
}
