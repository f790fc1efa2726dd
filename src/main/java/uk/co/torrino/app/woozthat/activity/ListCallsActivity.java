/*
 * Screen that lists saved calls in an ExpandableListView. onCreate reads the serialized list from
 * the "app_settings" preferences, deserializes it and groups it by key through CallsList, then
 * hands the map to an ExpandableAdapter. The group listeners only log, and the sliding menu is set
 * up last. Pausing finishes the activity, and Back opens MainActivity instead of returning to the
 * previous screen.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.List;
import java.util.Map;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.utility.CallsList;
import uk.co.torrino.app.woozthat.utility.ExpandableAdapter;
import uk.co.torrino.app.woozthat.utility.Menu;
import uk.co.torrino.app.woozthat.utility.PojoCall;

/**
 * Classe che estende una AppCompatActivity 
 * Mostra la lista delle chiamate salvate
 * 
 */
public class ListCallsActivity extends AppCompatActivity {
	
	// Lista chiamate in arrivo
	private ExpandableListView listView;
	
	// Chiamate raggruppate per chiave
	private Map<String, List<PojoCall>> calls;
	
	// Menu con impostazioni
	private Menu mymenu;

	@Override
    protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);         
        setContentView(R.layout.activity_list_calls);

        // Recupero le chiamate dalle SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", 0);
        // An empty default is passed to CallsList.deserialize when no calls have been saved.
        String callsString = sharedPreferences.getString("CONF_KEY_CALLS_LIST", "");

        // Inizializzo la lista di chiamate e la metto nell'adapter
        // per la visualizzazione nella lista
        listView = findViewById(R.id.callsList);
        calls = CallsList.getMappedData(CallsList.deserialize(callsString));
        // Logs the number of groups, not the number of calls.
        Log.d("MangoAdv", String.valueOf(calls.size()));
        ExpandableAdapter adapter = new ExpandableAdapter(this, calls, listView);
        listView.setChildDivider(getResources().getDrawable(R.color.transparent));
        listView.setAdapter(adapter);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                Log.d("MangoAdv", "GroupExpand");
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Log.d("MangoAdv", "GroupClick");
                // Returning false leaves expanding and collapsing to the list view's default
                // handling.
                return false;
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int position) {
                Log.d("MangoAdv", "GroupCollapse");
            }
        });

        // Applico le impostazioni del menu
        mymenu = new Menu(this);

        // The menu is built after the content view is set, once the activity's layout exists.
        mymenu.doSlidingMenu();

	}

	/**
     * Metodo che si occupa di mostrare il SlidingMenu
     *     
     */
    public void toggleMenu(View v) {
    	// Takes the clicked View, the form used by android:onClick handlers, and passes it to the
    	// menu.
    	mymenu.toggleMenu(v);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs when the window gains or loses focus, once the list has been laid out and its size
        // is known; with right and width both 1080 the group indicator spans 980 to 1080 px.
        int rightBounds = listView.getRight() - 100;
        listView.setIndicatorBounds(rightBounds, listView.getWidth());
    }
    
    public void showInfo(View v) {

		AboutActivity about = new AboutActivity(ListCallsActivity.this);
    	about.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MangoAdv", "On pause");
        // Finishing on every pause means leaving this screen destroys it, so returning always
        // rebuilds the list from the preferences.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour by opening MainActivity and then closing this
        // screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
	
}
