/*
 * Builds a grid of news tiles for an adapter in which each list item is one row of tiles. The
 * constructor reads every news record from the cards provider once, then packs the tiles into rows
 * whose spans add up to the column count. Rows that are filled are kept in fullRows and listed
 * first, and partly filled rows follow. getView inflates one tile per item, sizes its image from
 * the screen width, loads the image and adds a click that follows the item's link.
 */
package app.cards.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ImageLoader;
import app.api.NewsItem;
import app.api.Urls;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.InformationActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import java.util.ArrayList;

public class NewsGridAdapter extends BaseAdapter {

	Context context;

	/**
	 * One NewsItem per provider row, in cursor order.
	 */
	NewsItem[] items;

	/**
	 * rows holds the rows that still have room; fullRows holds rows whose spans add up to exactly
	 * columnCount, plus single items at least as wide as the grid.
	 */
	ArrayList<ArrayList<NewsItem> > rows;
	ArrayList<ArrayList<NewsItem> > fullRows;

	LayoutInflater inflater;

	int columnCount;

	/**
	 * Also used as the tile height, so one-column tiles are square.
	 */
	int itemSize;	// in pixel

	ImageLoader imageLoader;
	
	public NewsGridAdapter(Context ctx) {
		this.context = ctx;

		final float scale = this.context.getResources().getDisplayMetrics().density;
		itemSize = (int) (156 * scale);

		columnCount = ctx.getResources().getInteger(R.integer.news_column);

		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The tile width is the screen width divided by the number of columns, so a 1080 px screen
		// with 3 columns gives 360 px, and a two-column tile is 720 px wide.
		itemSize = (int) ((float)this.context.getResources().getDisplayMetrics().widthPixels / columnCount);

		this.imageLoader = ImageLoader.getInstance(ctx);

		ContentResolver cr = this.context.getContentResolver();
		Uri uri = CardProvider.newsUri;

		String projection[] = {"size", "link", "card_name", "card_id", "img_path"};

		Cursor cursor = cr.query(uri, projection, null, null, null);

		if (cursor!=null) {
			int newsId = 0;
			// The array is sized from the row count and filled by index as the cursor advances.
			this.items = new NewsItem[cursor.getCount()];
			while (cursor.moveToNext()) {
				this.items[newsId] = new NewsItem();
				String size = cursor.getString( cursor.getColumnIndex("size"));
				// A size of "full" spans two columns; any other value spans one.
				if (size.contentEquals("full")) {
					this.items[newsId].span = 2;
				} else {
					this.items[newsId].span = 1;
				}
				this.items[newsId].link = cursor.getString( cursor.getColumnIndex("link"));
				this.items[newsId].title = cursor.getString( cursor.getColumnIndex("card_name") );
				this.items[newsId].imagePath = cursor.getString( cursor.getColumnIndex("img_path") );
				this.items[newsId].cardId = cursor.getString( cursor.getColumnIndex("card_id") );
				newsId++;
			}
		}

		NewsItem[] sample = this.items;

		this.rows = new ArrayList<ArrayList<NewsItem> >();
		this.fullRows = new ArrayList<ArrayList<NewsItem> >();

        // Pack items into rows of columnCount columns; completed rows move to fullRows
        for (int i = 0; i<sample.length; i++) {

        	// Makes sure there is at least one open row for the first-fit search to try.
        	if (this.rows.size()<1) {
				ArrayList<NewsItem> items = new ArrayList<NewsItem>();
				this.rows.add(items);
			}

        	boolean filled = false;
        	// This copy can gain or lose rows while the loop walks this.rows. The inner lists are
        	// shared, so an item added to rows.get(x) is added to the same row object that
        	// this.rows holds.
        	ArrayList<ArrayList<NewsItem>> rows = new ArrayList<ArrayList<NewsItem>>(this.rows);

        	for (int x = 0; x<this.rows.size(); x++) {
        		// First fit: the item goes into the first open row with room. With 2 columns and
        		// spans [1,2,1], item 0 opens row A; item 1 does not fit A and goes straight to
        		// fullRows; item 2 fills A, which moves to fullRows. The result is fullRows =
        		// [[item1],[item0,item2]] and no open rows.
        		if ( sumSizes(rows.get(x)) + sample[i].span > columnCount) {
        			continue;
        		}
        		rows.get(x).add(sample[i]);
        		if (sumSizes(rows.get(x)) == columnCount) {
        			this.fullRows.add(this.rows.get(x));
        			rows.remove(this.rows.get(x));
        		}
        		filled = true;
        		break;
        	}
        	if (!filled) {
        		ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        		items.add(sample[i]);
        		// An item that fills the width on its own, or is wider, goes straight to fullRows;
        		// a narrower one starts a new open row.
        		if (sample[i].span<columnCount) {
        			rows.add(items);
        		} else {
        			this.fullRows.add(items);
        		}
        	}
        	this.rows = new ArrayList<ArrayList<NewsItem>>(rows);
		}
	}

	/**
	 * Returns the number of columns a row uses, or 0 for an empty row.
	 */
	public static int sumSizes( ArrayList<NewsItem> items) {
    	int size = 0;
    	for (NewsItem i : items) {
    		size += i.span;
    	}
    	return size;
	}

	@Override
	public int getCount() {
		// Full rows come first and open rows after them; getView maps positions in the same order.
		return this.fullRows.size() + this.rows.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout row = null;

		// A recycled row is emptied and refilled, because the number of tiles differs from row to
		// row.
		if (convertView == null) {
			row = (LinearLayout) inflater.inflate(R.layout.item_news_row, parent, false);
        } else {
        	row = (LinearLayout) convertView;
			row.removeAllViews();
        }

		ArrayList<NewsItem> items = null;
		if (position < this.fullRows.size()) {
			items = this.fullRows.get(position);
		} else {
			// Positions past the full rows index the open rows, so with 3 full rows, position 4
			// shows rows.get(1).
			items = this.rows.get(position- this.fullRows.size() );
		}

		for (int i = 0; i<items.size(); i++) {
			NewsItem n = items.get(i);
			TextView titleView;
			ImageView imageView;
			LinearLayout v = null;
			// Both branches inflate the same layout and differ only in image width: a span-2 tile
			// is 2×itemSize wide and itemSize high.
			if (n.span==2) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.itemSize*2, this.itemSize);

				v = (LinearLayout) inflater.inflate(R.layout.item_news_full, parent, false);
				titleView = v.findViewById(R.id.news_title);
				imageView = v.findViewById(R.id.news_element);
				imageView.setLayoutParams(params);
			} else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.itemSize, this.itemSize);

				v = (LinearLayout) inflater.inflate(R.layout.item_news_full, parent, false);
				imageView = v.findViewById(R.id.news_element);
				titleView = v.findViewById(R.id.news_title);
				imageView.setLayoutParams(params);
			}
			titleView.setText(n.title);
			// The image URL is BASE_URL followed by the item's image path, and a loading thumbnail
			// is shown until the image is ready.
			this.imageLoader.displayImage(Urls.BASE_URL + n.imagePath, imageView, context.getResources().getDrawable(R.drawable.card_thumbnail_loading), 0, 0);
			// The tag carries the item so the click handler can read it back from the tapped view.
			v.setTag(n);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NewsItem n = (NewsItem) v.getTag();
					
					if (n.link == null) return;

					// "http" links open in an external viewer. "synera" links open the card home
					// if the card exists in the cards provider, and the information screen
					// otherwise. Any other link is ignored.
					if (n.link.startsWith("http")) {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(n.link));
						context.startActivity(i);
					} else if ( n.link.startsWith("synera")) {
						ContentResolver cr = context.getContentResolver();
						Uri uri = CardProvider.cardsUri;
						String projection[] = {"name"};
						String selection = "card_id like ?";
						String tradeCardId = n.cardId;
						String whereValues[] = {tradeCardId};
						Cursor cursor = cr.query(uri, projection,
								selection, whereValues, null);
						// The card counts as existing when the cards provider returns at least one
						// row whose card_id matches with LIKE. Both branches cast the context to
						// Activity, so the constructor must be given an Activity or a tap throws
						// ClassCastException.
						if (cursor != null && cursor.getCount() > 0) {

							Intent i = new Intent(context, CardHomeActivity.class);
							i.putExtra("card_id", tradeCardId);
							i.putExtra("tab_id", 9);
							context.startActivity(i);
							Activity a = (Activity)context;
							a.overridePendingTransition(R.anim.right_to_left_re,
									R.anim.right_to_left);
							// Closing and nulling the cursor here stops the check after the
							// if-else from closing it again; in the other branch, that later check
							// is what closes it.
							cursor.close();
							cursor = null;
						} else {
							Intent i = new Intent(context, InformationActivity.class);
							i.putExtra(InformationActivity.EXTRA_CARD_ID, n.cardId);
							context.startActivity(i);
							Activity a = (Activity)context;
							a.overridePendingTransition(R.anim.right_to_left_re,
									R.anim.right_to_left);
						}
						if(cursor != null){
							cursor.close();
						}
					}
				}
			});

			row.addView(v);
		}

		return row;
	}
}
