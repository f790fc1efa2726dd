/*
 * Backs an ExpandableListView with one group per key of a map from number to its calls, and one
 * child row per call in that key's list. The constructor copies the keys into a list and keeps a
 * parallel list of each group's first call date. A group position indexes both lists and then the
 * map. Group rows show the contact name or raw number, a call count and that date. Tapping a
 * group's arrow drives the same list view so that only one group is open at a time, and tapping a
 * child row asks for confirmation before dialling the number.
 */
package uk.co.torrino.app.woozthat.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import uk.co.torrino.app.woozthat.R;

public class ExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Group order is the map's key order at construction. Index i here matches index i in
     * last_hiddenNumberDate.
     */
    private List<String> hiddenNumber;
    private List<Date> last_hiddenNumberDate;
    private Map<String, List<PojoCall>> calls;
    Context context;
    /**
     * This is the list view the adapter feeds. The arrow listener calls expandGroup and
     * collapseGroup on it directly.
     */
    private ExpandableListView currentList;

    public ExpandableAdapter(Context context, Map<String, List<PojoCall>> calls, ExpandableListView list) {
        this.context = context;
        this.calls = calls;
        hiddenNumber = new ArrayList<>();
        last_hiddenNumberDate = new ArrayList<>();

        for (String key : calls.keySet()) {
            hiddenNumber.add(key);
            // Each list must hold at least one call, or get(0) throws. The group shows this first
            // entry's date, and a list sorted with PojoCall's ordering would put the newest call
            // here.
            last_hiddenNumberDate.add(calls.get(key).get(0).getCall_date());
        }

        currentList = list;
    }

    @Override
    public int getGroupCount() {
        // This counts the map, not the key list copied at construction, so the two agree only
        // while the map keeps exactly the keys it had then.
        return this.calls.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String hiddenNumber = this.hiddenNumber.get(groupPosition);
        return this.calls.get(hiddenNumber).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.hiddenNumber.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String hiddenNumber = this.hiddenNumber.get(groupPosition);
        return this.calls.get(hiddenNumber).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View view, ViewGroup viewGroup) {

        Log.d("MangoAdv", "getGroupView " + groupPosition);

        String hiddenNumber = (String) getGroup(groupPosition);

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.group_call_adapter, null);
        }
        Date lastDate = last_hiddenNumberDate.get(groupPosition);
        TextView numeroText = view.findViewById(R.id.msisdn);
        // The contact name is looked up on every bind. A null or empty name falls back to the raw
        // number.
        String contact = AddressBook.getContactName(hiddenNumber, context);
        if (contact != null && !contact.isEmpty())
            numeroText.setText(contact);
        else
            numeroText.setText(hiddenNumber);

        // A group with three calls shows, for example, "Name (3)". A single call gets no suffix.
        if (getChildrenCount(groupPosition) > 1) {
            numeroText.append(" (" + getChildrenCount(groupPosition) + ")");
        }

        TextView dateText = view.findViewById(R.id.giorno);
        dateText.setText(Utility.getCalendarFromDate(lastDate));

        TextView ora = view.findViewById(R.id.ora);
        ora.setText(Utility.getHourFromDate(lastDate));

        final ImageView imgExpandCollapse = view.findViewById(R.id.indicator);
        // groupPosition and isExpanded are captured as they were at bind time; a new listener
        // replaces this one on every rebind.
        imgExpandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isExpanded) {
                    currentList.collapseGroup(groupPosition);
                    imgExpandCollapse.setImageResource(R.drawable.ic_arrow_drop_up);
                } else {
                    // expand only the tapped group, collapse all others
                    for (int k = 0; k < getGroupCount(); k++) {
                        if (k == groupPosition) {
                            currentList.expandGroup(groupPosition);
                        } else {
                            currentList.collapseGroup(k);
                        }
                    }

                    imgExpandCollapse.setImageResource(R.drawable.ic_arrow_drop_down);
                }
            }
        });

        // The icon follows the expansion state passed in at this bind and overrides whatever the
        // last tap set. An expanded group shows the up arrow.
        if (isExpanded) {
            imgExpandCollapse.setImageResource(R.drawable.ic_arrow_drop_up);
        } else {
            imgExpandCollapse.setImageResource(R.drawable.ic_arrow_drop_down);
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {

        Log.d("MangoAdv", "getChildView " + groupPosition + ";" + childPosition);

        // Child views are recycled, so every text field and the click listener are set again on
        // each bind.
        final PojoCall call = (PojoCall) getChild(groupPosition, childPosition);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.single_call_adapter, null);
        }
        TextView numeroText = view.findViewById(R.id.msisdn);
        final String calling_number = call.getCalling_number();
        final String contactName = AddressBook.getContactName(calling_number, context);

        if (contactName != null && !contactName.isEmpty())
            numeroText.setText(contactName);
        else
            numeroText.setText(calling_number);

        TextView dateText = view.findViewById(R.id.giorno);
        dateText.setText(Utility.getCalendarFromDate(call.getCall_date()));

        TextView ora = view.findViewById(R.id.ora);
        ora.setText(Utility.getHourFromDate(call.getCall_date()));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("MangoAdv", "" + calling_number + "," + contactName);

                // The string resource carries a %numero% placeholder. It is filled with the
                // contact name when one exists, else with the raw number.
                String text = context.getString(R.string.richiama);

                if (contactName != null && !contactName.isEmpty())
                    text = text.replace("%numero%", contactName);
                else
                    text = text.replace("%numero%", calling_number);

                // One listener serves both buttons.
                Utility.showConfirm(R.string.effettua_chiamata, text, context, (dialogInterface, which) -> {
                    try {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // ACTION_CALL places the call directly rather than opening the dialer.
                            // Any exception from starting it is caught below and only printed, so
                            // the tap then has no visible effect.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + calling_number));
                            context.startActivity(intent);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialogInterface.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
