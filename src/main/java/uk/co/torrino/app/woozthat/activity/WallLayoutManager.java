/*
 * Builds message rows in code for a wall LinearLayout. getWallItem puts the caller's delete and
 * reply buttons in the row, then fills a RelativeLayout with three HTML-rendered text lines and a
 * checkbox. These are placed by RelativeLayout rules against the buttons and each other.
 * getSeparator appends a line image between rows. Text view ids come from the static text_id
 * counter, which each new manager resets to 1.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.torrino.app.woozthat.R;

public class WallLayoutManager {

	private Context context;
	/**
	 * Static, so one counter is shared by all instances. Within one manager the first row's texts
	 * get ids 3, 4 and 5, and the second row's get 6, 7 and 8.
	 */
	private static int text_id;
	
	public WallLayoutManager(Context context){
		this.context = context; 
		// Each new manager restarts numbering, so its first row again gets ids 3, 4 and 5.
		text_id = 1;
	}

	public RelativeLayout getRelative(){
		RelativeLayout relative = new RelativeLayout(context);
		return relative;
	}


	/**
	 * Adds the line image to wall and returns the same wall, with margins of 4 raw pixels above
	 * and below.
	 */
	public LinearLayout getSeparator(LinearLayout wall){

		ImageView imageContainer = new ImageView(context);
		imageContainer.setAdjustViewBounds(true);
		imageContainer.setBackgroundResource(R.drawable.line);
		LinearLayout.LayoutParams  imageParams = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
		imageParams.setMargins(0, 4, 0, 4);
		wall.addView(imageContainer, imageParams);

		return wall;

	}


	/**
	 * deleteButton and replyButton must already have ids, because the layout rules refer to them.
	 * The texts and checkbox go into relative, which is then added to wallItem.
	 */
	public LinearLayout getWallItem(LinearLayout wallItem, RelativeLayout relative,
									int itemId, String title, String details,
									String date, Button deleteButton, Button replyButton, CheckBox msgCheck)
	{
		// These margins are raw pixels of 20, not converted from dp as the checkbox margin below
		// is.
		RelativeLayout.LayoutParams  deleteButtonParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
		deleteButtonParams.leftMargin = 20;
		deleteButtonParams.rightMargin = 20;

		RelativeLayout.LayoutParams replyButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
		replyButtonParams.addRule(RelativeLayout.RIGHT_OF,deleteButton.getId());

		// Ids are taken in the order header, details, date. The BELOW rules depend on them being
		// distinct. With the counter at 1 they are 3, 4 and 5.
		TextView header =  getText(getTextId(),title);
		header.setTextSize(16);
		header.setMaxLines(1);

		TextView detailsText = getText(getTextId(),details);
		detailsText.setTextSize(18);
		detailsText.setMaxLines(1);

		TextView dateText = getText(getTextId(),date);
		dateText.setTextSize(14);
		dateText.setMaxLines(1);

		RelativeLayout.LayoutParams  headerParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);			
		headerParams.addRule(RelativeLayout.RIGHT_OF, replyButton.getId());
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP , replyButton.getId());
		headerParams.addRule(RelativeLayout.ALIGN_TOP , replyButton.getId());
		headerParams.leftMargin = 20;
		headerParams.rightMargin = 0;
		headerParams.topMargin = 0;
		headerParams.bottomMargin = 0;
		header.setPadding(0,0,0,0);


		RelativeLayout.LayoutParams  detailsTextParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);			
		// Puts details under the header and the date under the details, so the three lines form a
		// column.
		detailsTextParams.addRule(RelativeLayout.BELOW, header.getId());
		detailsTextParams.leftMargin = 20;
		detailsTextParams.rightMargin = 0;
		detailsTextParams.topMargin = 0;
		detailsTextParams.bottomMargin = 0;
		detailsText.setPadding(0,0,0,0);


		RelativeLayout.LayoutParams  dateTextParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);			
		dateTextParams.addRule(RelativeLayout.BELOW, detailsText.getId());
		dateTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, replyButton.getId());
		dateTextParams.leftMargin = 20;
		dateTextParams.rightMargin = 0;
		dateTextParams.topMargin = 0;
		dateTextParams.bottomMargin = 0;

		RelativeLayout.LayoutParams  msgCheckBoxParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
		msgCheckBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		msgCheckBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Converts 10 dp to pixels, so a screen of density 2.0 gives 20. The cast drops any
		// fraction.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
		msgCheckBoxParams.rightMargin = padding;


		// The buttons are added before relative, so they come first in wallItem's child order.
		wallItem.setGravity(Gravity.CENTER_VERTICAL);
		wallItem.addView(deleteButton, deleteButtonParams);
		wallItem.addView(replyButton, replyButtonParams);
		relative.addView(header, headerParams);
		relative.addView(detailsText, detailsTextParams);
		relative.addView(dateText, dateTextParams);
		relative.addView(msgCheck,msgCheckBoxParams);
		// Added without params, so wallItem's default layout params apply to relative.
		wallItem.addView(relative);
		wallItem.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		return wallItem;
	}

	@SuppressWarnings("deprecation")
	private TextView getText(int id, String text){
		TextView textView = new TextView(context);
		// Each id is the counter value plus two, so a counter value of 1 gives id 3.
		textView.setId(id+2);
		textView.setGravity(Gravity.LEFT);
		// The text is parsed as HTML, so markup in the texts is rendered rather than shown
		// literally.
		textView.setText(Html.fromHtml(text));
		// Only the right side is padded, by 15 raw pixels, so the texts sit apart from what
		// follows.
		textView.setPadding(0,0, 15, 0);
		textView.setTextColor(context.getResources().getColor(R.color.white));

		return textView;
	}

	/**
	 * A post-increment returns the current value and then advances it, so the first call after
	 * construction returns 1.
	 */
	private int getTextId(){
		return text_id++;
	}


}
