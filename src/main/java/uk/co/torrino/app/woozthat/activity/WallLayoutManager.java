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

/**
 * Builds wall rows in code: two buttons, three lines of text and a checkbox.
 */
public class WallLayoutManager {

	private Context context;
	/**
	 * This static counter is shared by all instances, and every constructor resets it to 1, so
	 * text ids repeat across managers.
	 */
	private static int text_id;
	
	public WallLayoutManager(Context context){
		this.context = context; 
		text_id = 1;
	}

	public RelativeLayout getRelative(){
		RelativeLayout relative = new RelativeLayout(context);
		return relative;
	}


	/**
	 * Appends a line image with 4 px top and bottom margins to wall and returns that same layout.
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
	 * cartButton and videoButton must already have ids, because the layout rules refer to them.
	 * The texts and checkbox go into relative, which is then added to wallItem.
	 */
	public LinearLayout getWallItem(LinearLayout wallItem, RelativeLayout relative,
									int itemId, String headerName, String catName,
									String price, Button cartButton, Button videoButton, CheckBox msgCheck)
	{
		RelativeLayout.LayoutParams  playParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
		playParams.leftMargin = 20;
		playParams.rightMargin = 20;

		RelativeLayout.LayoutParams cartParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
		cartParams.addRule(RelativeLayout.RIGHT_OF,cartButton.getId());

		// Ids are taken in the order header, category, price. The BELOW rules depend on them being
		// distinct. With the counter at 1 they are 3, 4 and 5.
		TextView header =  getText(getTextId(),headerName);
		header.setTextSize(16);
		header.setMaxLines(1);

		TextView catText = getText(getTextId(),catName);
		catText.setTextSize(18);
		catText.setMaxLines(1);

		TextView priceText = getText(getTextId(),price);
		priceText.setTextSize(14);
		priceText.setMaxLines(1);

		RelativeLayout.LayoutParams  relativeText = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);			
		relativeText.addRule(RelativeLayout.RIGHT_OF, videoButton.getId());
		relativeText.addRule(RelativeLayout.ALIGN_PARENT_TOP , videoButton.getId());
		relativeText.addRule(RelativeLayout.ALIGN_TOP , videoButton.getId());
		relativeText.leftMargin = 20;
		relativeText.rightMargin = 0;
		relativeText.topMargin = 0;
		relativeText.bottomMargin = 0;
		header.setPadding(0,0,0,0);


		RelativeLayout.LayoutParams  catTextParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);			
		catTextParams.addRule(RelativeLayout.BELOW, header.getId());
		catTextParams.leftMargin = 20;
		catTextParams.rightMargin = 0;
		catTextParams.topMargin = 0;
		catTextParams.bottomMargin = 0;
		catText.setPadding(0,0,0,0);


		RelativeLayout.LayoutParams  priceTextParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);			
		priceTextParams.addRule(RelativeLayout.BELOW, catText.getId());
		priceTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoButton.getId());
		priceTextParams.leftMargin = 20;
		priceTextParams.rightMargin = 0;
		priceTextParams.topMargin = 0;
		priceTextParams.bottomMargin = 0;

		RelativeLayout.LayoutParams  msgCheckBoxParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
		msgCheckBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		msgCheckBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// 10 dp converted to pixels, for example 20 px on a screen with density 2.0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
		msgCheckBoxParams.rightMargin = padding;


		wallItem.setGravity(Gravity.CENTER_VERTICAL);
		wallItem.addView(cartButton, playParams);
		wallItem.addView(videoButton, cartParams);
		relative.addView(header, relativeText);
		relative.addView(catText, catTextParams);
		relative.addView(priceText, priceTextParams);
		relative.addView(msgCheck,msgCheckBoxParams);
		wallItem.addView(relative);
		wallItem.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		return wallItem;
	}

	@SuppressWarnings("deprecation")
	private TextView getText(int id, String text){
		TextView textView = new TextView(context);
		// Offset by 2, so counter value 1 gives id 3.
		textView.setId(id+2);
		textView.setGravity(Gravity.LEFT);
		// The text is parsed as HTML, so markup in names or prices is rendered rather than shown
		// literally.
		textView.setText(Html.fromHtml(text));
		textView.setPadding(0,0, 15, 0);
		textView.setTextColor(context.getResources().getColor(R.color.white));

		return textView;
	}

	private int getTextId(){
		// Post-increment: returns the current value, then advances it for the next call.
		return text_id++;
	}


}
