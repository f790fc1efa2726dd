/*
 * Builds Android views in code for the call wall: plain horizontal and vertical LinearLayouts,
 * RelativeLayouts, scroll wrappers, buttons and checkboxes. getWallItem places a row filled by
 * WallLayoutManager in a gray vertical container and appends that container to the caller's
 * layout. Buttons and checkboxes get ids from a static counter that each new LayoutManager resets
 * to zero.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import uk.co.torrino.app.woozthat.R;

public class LayoutManager {

    private Context context;
    private WallLayoutManager wall_lm;

    /**
     * Static, so the counter is shared by all instances and restarted by every constructor; ids
     * only stay distinct among views made after the latest construction.
     */
    private static int button_id;

    public LayoutManager(Context context) {

        this.context = context;
        this.button_id = 0;
        this.wall_lm = new WallLayoutManager(context);

    }

    public LinearLayout getHLinearLayout() {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        return mainLayout;
    }

    public LinearLayout getVLinearLayout() {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.LEFT);
        return mainLayout;
    }

    public RelativeLayout getRelativeLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        return relativeLayout;
    }

    public ScrollView scrollLayout(LinearLayout verticalLayout) {
        ScrollView mainScrollView = new ScrollView(context);
        // A ScrollView holds a single direct child, so the whole vertical list is passed in as one
        // view.
        mainScrollView.addView(verticalLayout);
        return mainScrollView;
    }

    /**
     * Metodo per generare un singolo gruppo sulla parate
     * relativo ad un CallLog
     *
     */
    public LinearLayout getWallItem(LinearLayout mainLayout, RelativeLayout iconLayout, int iconId, String title, String details, String date, Button bt_delete, Button bt_reply, CheckBox cb){
        // Applico il vertical layout anche al wall item
        LinearLayout internalLayout = getVLinearLayout();
        internalLayout.setBackgroundColor(context.getResources().getColor(R.color.gray_menu_item));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts 2dp to pixels at the screen density and truncates; at density 1.5 this gives 3
        // px, and the 10dp left padding below gives 15 px.
        params.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        internalLayout.setLayoutParams(params);

        // Il layout degli elementi di interesse è orizzontale
        // ora la logica prevede di innestare questo layout orizzontale nel vertical layout
        LinearLayout hLayout = getHLinearLayout();
        hLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Dopo aver effettuato il setup del layout lo popolo con i parametri che mi sono stati passati
        hLayout.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()), 0, 0, 0);
        LinearLayout wallItem = wall_lm.getWallItem(hLayout, iconLayout, iconId, title, details, date, bt_delete, bt_reply, cb);

        // The inner merge adds wallItem to internalLayout and returns it, and the outer one adds
        // that container to mainLayout, which is returned so calls can be chained.
        return mergeLayout(mainLayout, mergeLayout(internalLayout, wallItem));
    }

    /**
     * Separator (simile al titolo del gruppo):
     * Questo metodo si occupa di aggiungere un divisore nella lista
     *
     */
    public LinearLayout getSeparator(LinearLayout mainLayout) {
        // Leaves the separator's construction to WallLayoutManager.
        return wall_lm.getSeparator(mainLayout);
    }

    /**
     * Returns the parent rather than the child so callers can nest merges in a single expression.
     */
    public LinearLayout mergeLayout(LinearLayout mainLayout, LinearLayout card) {
        mainLayout.addView(card);
        return mainLayout;
    }

    public LinearLayout mergeLayout(LinearLayout mainLayout, RelativeLayout card) {
        mainLayout.addView(card);
        return mainLayout;
    }

    public Button getButton() {
        Button button = new Button(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setId(getButtonId());
        return button;
    }

    public CheckBox getCheckBox() {
        CheckBox cb = new CheckBox(context);
        cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cb.setId(getButtonId());
        return cb;
    }

    private int getButtonId() {
        // Post-increment hands out the current value first: after construction the first button
        // gets id 0 and the next checkbox id 1.
        return button_id++;
    }

}
