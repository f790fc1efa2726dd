package uk.co.torrino.app.woozthat.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The calls the service identified, as the backend sends them:
 * {"item":[{"id":1,"calling_number":"...","call_date":"yyyy-MM-dd HH:mm:ss"}]}.
 */
public class CallsList {

    private List<PojoCall> item = new ArrayList<>();

    /**
     * An empty string gives an empty list; a text that is not such a list throws
     * IllegalArgumentException.
     */
    public static CallsList deserialize(String json) {
        CallsList callsList = new CallsList();
        if (json.trim().isEmpty()) {
            return callsList;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            JSONArray items = new JSONObject(json).getJSONArray("item");
            for (int i = 0; i < items.length(); i++) {
                JSONObject call = items.getJSONObject(i);
                callsList.item.add(new PojoCall(call.getInt("id"), call.getString("calling_number"),
                        format.parse(call.getString("call_date"))));
            }
        } catch (JSONException | ParseException e) {
            throw new IllegalArgumentException("Not a calls list: " + json, e);
        }
        return callsList;
    }

    public List<PojoCall> getItem() {
        return item;
    }

    /**
     * Groups the calls by calling number, each group newest first; the group with the newest
     * call comes first.
     */
    public static Map<String, List<PojoCall>> getMappedData(CallsList callsList) {
        List<PojoCall> calls = new ArrayList<>(callsList.getItem());
        Collections.sort(calls);
        Map<String, List<PojoCall>> grouped = new LinkedHashMap<>();
        for (PojoCall call : calls) {
            if (!grouped.containsKey(call.getCalling_number())) {
                grouped.put(call.getCalling_number(), new ArrayList<>());
            }
            grouped.get(call.getCalling_number()).add(call);
        }
        return grouped;
    }
}
