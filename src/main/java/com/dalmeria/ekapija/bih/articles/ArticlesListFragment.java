/*
 * Shows articles in one list panel per category. display fills the category panels and loads a
 * panel the first time its category is selected, or again when the category is flagged for
 * recycling. showOnline gives each panel an adapter that fetches and tidies a page of articles,
 * turns the first one into a feature header, styles the rows and sends taps to an advert URL or to
 * the article details action. Subclasses choose the categories and call display.
 */
package com.dalmeria.ekapija.bih.articles;

import android.accounts.NetworkErrorException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.Categories;
import com.dalmeria.ekapija.bih.Category;
import com.dalmeria.ekapija.bih.ListPanel;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.nio.channels.NoConnectionPendingException;
import java.util.ArrayList;

public class ArticlesListFragment extends DalmeriaFragment<ArticlesActivity> {
	
	protected ListPanel[] mListPanel;
	private ArrayList<Category> mCategories;
	
	/**
	 * Used as a set of category names whose panel has started loading; a missing name means the
	 * panel was never loaded.
	 */
	private final Record mLoaded = new Record();
	
	protected final Record mSearchParams = 
			new Record(
					"sgid_is",		0,
					"spectype_s",	"",
					"term",			""
					);
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.articles__index_panels, null);
	}
	
	/**
	 * Keeps the category list, which getData and header taps search by spectype and name, then
	 * fills the panels and listens for category changes.
	 */
	protected void display(ArrayList<Category> categories) {
		mContext.mNavigation.setActiveBottomTab();
		
		mCategories = categories;
		
		Categories.populate(mContext, categories);
		Categories.setOnCategoryChangeListener(mContext, new Categories.OnCategoryChangeListener() {
			@Override
			public void onChange(View panel, Category category) {
				// The first selection loads the panel; later selections reload only when mRecycle
				// is set, and the flag is then cleared.
				if (mLoaded.getObject(category.getName()) == null) {
					mLoaded.put(category.getName(), true);
					showOnline(category);
				} else if (category.mRecycle) {
					showOnline(category);
					category.mRecycle = false;
				}
			}
		});
	}
	
	/**
	 * Does nothing for a category without a ListPanel; otherwise sets the layouts and adapter,
	 * then loads with the category's own search params.
	 */
	public void showOnline(final Category category) {
		final Record searchParams = category.getSearchParams();
		final ListPanel listPanel = category.getListPanel();
		
		if (listPanel != null) {
			listPanel.setResources(mContext,
					R.layout.z_inc_list,
					R.layout.articles__index_list_item,
					R.layout.z_inc_preloader,
					R.layout.z_inc_list_footer
					);
			
			// Spectype "*" lists several spectypes under headers and is not paged; any other
			// spectype is paged.
			listPanel.enablePagination(!searchParams.get("spectype_s").equals("*"));
			
			
			listPanel.setListPanelAdapter(new ListPanel.ListPanelAdapter() {
	
				@Override
				public RecordSet getData(Record searchParams, int offset)
						throws NoConnectionPendingException,
						NetworkErrorException {
					Article articleModel = new Article(mContext);
					// A non-zero offset is shifted by one: 0 stays 0, 20 becomes 21.
					RecordSet artOld = articleModel.onlineList(
							searchParams,
							offset > 0 ? offset + 1 : offset
							);
					
					RecordSet articles = articleModel.prepare(artOld);
					
					RecordSet al = new RecordSet();
					String lastAddedType = "";
					
					for (Record article : articles) {
						// For "*", articles whose spectype has no named category are dropped, and
						// only the first article of each run of one spectype gets a header:
						// spectypes A, A, B, A give headers on the first, third and fourth
						// articles.
						if (searchParams.get("spectype_s").equals("*")) {
							
							String name = Categories.getNameFromSpectype(
									article.get("spectype_s"),
									mCategories);
							if (name != null) {
								if (!lastAddedType.equals(article.get("spectype_s"))) {
									lastAddedType = article.get("spectype_s");
									article.put("header", name);
								}
							} else {										// Unmarked spectypes will not be included
								continue;
							}
						}
						al.add(article);
						
						// Title "Alpha, Beta" with line "X" becomes "Alpha - X"; the record is
						// already in al, so the change shows there.
						if (!article.isEmpty("line")) {
							article.put("title",
								article.get("title").split(",")[0].toString()
								+ " - " + article.get("line")
								);
						}
					}
					return al;
				}

				@Override
				public RecordSet prepare(RecordSet articles,
						ListView listView) {						
					// A single-spectype page with articles loses its first article, which becomes
					// a clickable header above the list; "*" lists and empty pages pass through
					// unchanged.
					if (articles.size() > 0 && !searchParams.get("spectype_s").equals("*")) {

						final Record article = articles.get(0);
						// With an image, quality "H" uses the full-width image header; any other
						// value keeps the inverted row layout at the fixed header size.
						boolean highResimage = article.get("image_quality").equals("H");
						/* Feature image */
						
						View voHeader;
						
						voHeader = View.inflate(mContext, R.layout.articles__index_list_item_inverted, null);
						
						if (!article.isEmpty("image")) {
							ImageRecord imageRecord = ((ImageRecord) article.getObject("image"));
							imageRecord.setAnimation(R.anim.image_details);
							article.put("image", imageRecord);
							
							if (!highResimage) {
								mContext.setLineColor(voHeader.findViewById(R.id.image));
									// A published value without " | " sets date to the whole
									// value, fails on the second part, logs it and leaves
									// time_short unset.
									String[] datetime;
									try {
										datetime = article.get("published").split(" \\| ");
										article.put("date", datetime[0]);	// Date
										article.put("time_short", datetime[1]);	// Time
									} catch (Exception e) {
										e.printStackTrace();
									}
								imageRecord.setWidth(AppActivity.LIST_HEADER_WIDTH);
								imageRecord.setHeight(AppActivity.LIST_HEADER_HEIGHT);
							} else {
								/* Determine number of dp required for width, and height will be 4:3 ratio of this */
								if (imageRecord != null) {
									float density = mContext.getResources().getDisplayMetrics().density;
									// Width in dp is screen pixels over density, and height is
									// width / 1.33: a 1080 px screen at density 3 gives 360 by
									// 270.
									int dpWidth = (int) (mContext.getWindowManager().getDefaultDisplay().getWidth() / density);
									int dpHeight = (int) (dpWidth / 1.33);
									
									imageRecord.setWidth(dpWidth);
									imageRecord.setHeight(dpHeight);
								}
								
								voHeader = View.inflate(mContext, R.layout.z_image_header, null);
							}
						}
						
						mContext.applyRecordOnLayout(article, voHeader);
						
						// A list that already has a header view keeps it; the new view is filled
						// in but not attached.
						if (listView.getHeaderViewsCount() == 0) {
							listView.addHeaderView(voHeader);
						}
						
						listView.setHeaderDividersEnabled(false);
						
						voHeader.findViewById(R.id.separator).setBackgroundColor(mContext.getResources().getColor(R.color.txt_orange));
						
						/* On click on image, trigger activity */
						mContext.onClick(voHeader, new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								onClickImplementation(article, mContext.mNavigation.isActiveTab_ekapija_plus());
							}
							
						});
						
						// Remove top article from the list
						articles.remove(0);
					}
					return articles;
				}

				@Override
				public View each(Record record, Integer position, View item, View loader) {
					// Advert rows hide the article block and article rows hide the advert block;
					// published, header and image views show only when their fields are non-empty.
					if (record.getObject("advert") == null) {
						item.findViewById(R.id.advert).setVisibility(View.GONE);
						item.findViewById(R.id.article).setVisibility(View.VISIBLE);
						
						mContext.setLineColor(item.findViewById(R.id.image));
					} else {
						item.findViewById(R.id.advert).setVisibility(View.VISIBLE);
						item.findViewById(R.id.article).setVisibility(View.GONE);
					}
					
					item.findViewById(R.id.published).setVisibility(
							record.isEmpty("published") ? View.GONE : View.VISIBLE);
					
					item.findViewById(R.id.header).setVisibility(
							record.isEmpty("header") ? View.GONE : View.VISIBLE);
					
					item.findViewById(R.id.image).setVisibility(
							!record.isEmpty("image") ? View.VISIBLE : View.GONE);
					
					item.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Looks up the category named by the header text and, if it is active,
							// scrolls the panels to it; scroll errors are only logged.
							String header = ((TextView)item.findViewById(R.id.header)).getText().toString();
							Category tappedCategory = Categories.getCategoryFromName(header, mCategories);
							if (tappedCategory.isActive()) {
								try {
									LockingHorizontalScrollView wrapper = (LockingHorizontalScrollView) mContext.findViewById(R.id.panelsController);
									wrapper.setPosition(Categories.getPhysicalPosition(
											Categories.getCategoryFromName(
													header,
													mCategories),
											mCategories
											));
								} catch (Exception exception) {
									exception.printStackTrace();
								};
							}
						}
					});
					
					return item;
				}

				@Override
				public void onClick(Record record, Integer position, View item, View loader) {
					// Advert rows open their url, logging any failure; article rows open details
					// the same way the feature header does.
					if (record.getObject("advert") != null) {
						try {
							mContext.triggerIntent(record.get("url"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						onClickImplementation(record, mContext.mNavigation.isActiveTab_ekapija_plus());
					}
				}

			});
			
			listPanel.loadList(searchParams);
		}
	}
	
	public void onClickImplementation(Record record, boolean ekapija_plus) {
		mContext.triggerAction(
				ArticlesActivity.class,
				"Details",
				record.getInt("id"),
				ekapija_plus,
				record.get("line")
				);
	}
	
    /**
     * Changes the activity window's pixel format and flags as a side effect of building the
     * drawable.
     */
    public BitmapDrawable resetGradient(int byResource) {
		/* 32-bit window format with dithering */
    	mContext.getWindow().setFormat(PixelFormat.RGBA_8888);
    	mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		/* Decode resource as ARGB_8888 bitmap */
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bmpGradient = BitmapFactory.decodeResource(getResources(),
				byResource,
				options);
		return new BitmapDrawable(bmpGradient);
	}
}
