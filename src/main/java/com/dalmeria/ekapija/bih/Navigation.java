/*
 * Wires the shared navigation of an AppActivity: bottom tabs that start each section's screen,
 * with the current one highlighted, and the header of a details screen with back, share and a font
 * size panel. The font size is stored through the activity's putShared and getSharedInt and is
 * pushed into the text WebView whenever it changes. The static toggle is the common show/hide
 * helper for the font panel and the categories menu.
 */
package com.dalmeria.ekapija.bih;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.articles.Article;
import com.dalmeria.ekapija.bih.articles.ArticlesActivity;
import com.dalmeria.ekapija.bih.companies.CompaniesActivity;
import com.dalmeria.ekapija.bih.events.EventsActivity;
import com.dalmeria.ekapija.bih.tenders.TendersActivity;
import com.dalmeria.studio.data.Record;

/**
 * The bottom tabs and the buttons of a details header (back, share, font size).
 */
public class Navigation {
	
	/**
	 * Font sizes run from 12 to 24. The seek bar works in offsets from the minimum, so its 0..12
	 * range maps onto those sizes.
	 */
	private static final int FONT_SIZE_MIN = 12;
	private static final int FONT_SIZE_MAX = 24;
	private static final int FONT_SIZE_DEFAULT = 16;
	
	private final AppActivity mContext;
	
	public Navigation(AppActivity context) {
		mContext = context;
	}
	
	/**
	 * Marks the tab of the current screen; articles pick news or plus by their group.
	 */
	public void setActiveBottomTab() {
		// Both article tabs belong to ArticlesActivity, so the article group decides which of the
		// two lights up. Any other screen lights neither.
		markTab(R.id.tab_news, mContext instanceof ArticlesActivity && !isActiveTab_ekapija_plus());
		markTab(R.id.tab_ekapija_plus, mContext instanceof ArticlesActivity && isActiveTab_ekapija_plus());
		markTab(R.id.tab_events, mContext instanceof EventsActivity);
		markTab(R.id.tab_tenders, mContext instanceof TendersActivity);
		markTab(R.id.tab_companies, mContext instanceof CompaniesActivity);
	}
	
	private void markTab(int id, boolean active) {
		TextView tab = (TextView) mContext.findViewById(id);
		// Layouts that lack a given tab are skipped instead of failing.
		if (tab != null) {
			mContext.setBackgroundResourceWithPadding(tab, mContext.getLineColor(active));
			tab.setTextColor(mContext.getResources().getColor(active ? R.color.txt_primary : R.color.txt_dimmed));
		}
	}
	
	public void setBottomClickListeners() {
		// The two article tabs start the same screen and differ only by their action name, News or
		// Other.
		mContext.onClick(R.id.tab_news, mContext.triggerActionOnClick(ArticlesActivity.class, "News"));
		mContext.onClick(R.id.tab_ekapija_plus, mContext.triggerActionOnClick(ArticlesActivity.class, "Other"));
		mContext.onClick(R.id.tab_events, mContext.triggerActionOnClick(EventsActivity.class, "Index"));
		mContext.onClick(R.id.tab_tenders, mContext.triggerActionOnClick(TendersActivity.class, "Index"));
		mContext.onClick(R.id.tab_companies, mContext.triggerActionOnClick(CompaniesActivity.class, "Index"));
	}
	
	public boolean isActiveTab_ekapija_plus() {
		return mContext.mArticleGroup == Article.GROUP_OTHER;
	}
	
	/**
	 * Shows the details header buttons: back, share of the record's title and portal link, and the
	 * font size panel, whose stored size is applied to the text at once; portal links in the text
	 * open their screens.
	 */
	public void setDetailsBtns(final Record record) {
		mContext.dealWithWebLink(R.id.text);
		mContext.showView(R.id.btn_back);
		mContext.onClick(R.id.btn_back, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mContext.finish();
			}
		});
		
		mContext.showView(R.id.btn_share);
		mContext.onClick(R.id.btn_share, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The shared text is the title, a newline and a portal link built from the record
				// id and the screen's link type.
				String link = "http://www.news-portal.example/?id=" + record.get("id") + "&type=" + getLinkType(record);
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, record.get("title"));
				share.putExtra(Intent.EXTRA_TEXT, record.get("title") + "\n" + link);
				mContext.startActivity(Intent.createChooser(share, mContext.getString(R.string.share)));
			}
		});
		
		mContext.showView(R.id.btn_font);
		mContext.onClick(R.id.btn_font, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toogleFontSize(mContext, AppActivity.TOGGLE, true);
			}
		});
		mContext.onClick(R.id.fontSize_overlay, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toogleFontSize(mContext, AppActivity.HIDE, true);
			}
		});
		
		SeekBar controller = (SeekBar) mContext.findViewById(R.id.fontSize_controller);
		controller.setMax(FONT_SIZE_MAX - FONT_SIZE_MIN);
		// Progress is the size minus the minimum. For example, the default 16 becomes progress 4,
		// and onProgressChanged maps progress 4 back to 16.
		controller.setProgress(mContext.getSharedInt(AppActivity.SHARED_FONT_SIZE, FONT_SIZE_DEFAULT) - FONT_SIZE_MIN);
		controller.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each move saves the new size and applies it at once; fromUser is not checked.
				mContext.putShared(AppActivity.SHARED_FONT_SIZE, FONT_SIZE_MIN + progress);
				applyFontSize();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The size is applied here as well, because the progress above was set before the listener
		// was attached.
		applyFontSize();
	}
	
	/**
	 * The link types the portal's links carry (see AppActivity.dealWithWebLink).
	 */
	private int getLinkType(Record record) {
		// Tenders, companies and events get the fixed types 2 to 4. Articles get 1 when they have
		// a spectype and 0 when they don't.
		if (mContext instanceof TendersActivity) {
			return 2;
		} else if (mContext instanceof CompaniesActivity) {
			return 3;
		} else if (mContext instanceof EventsActivity) {
			return 4;
		}
		return record.isEmpty("spectype_s") ? 0 : 1;
	}
	
	private void applyFontSize() {
		WebView text = (WebView) mContext.findViewById(R.id.text);
		// Screens without the text WebView ignore the size.
		if (text != null) {
			text.getSettings().setDefaultFontSize(mContext.getSharedInt(AppActivity.SHARED_FONT_SIZE, FONT_SIZE_DEFAULT));
		}
	}
	
	/**
	 * Opens (1), closes (0) or toggles (2) the font size panel; true when it changed.
	 */
	public static boolean toogleFontSize(AppActivity activity, int what, boolean animate) {
		return toggle(activity, activity.findViewById(R.id.fontSize_wrapper), what, animate);
	}
	
	/**
	 * Shows or hides a panel as toogleFontSize describes; false when there is no panel or it
	 * already is as asked.
	 */
	static boolean toggle(AppActivity activity, View panel, int what, boolean animate) {
		if (panel == null) {
			return false;
		}
		boolean open = panel.getVisibility() == View.VISIBLE;
		// TOGGLE flips the current state, while SHOW or HIDE set it. A request that matches the
		// current state does nothing and returns false.
		boolean show = what == AppActivity.TOGGLE ? !open : what == AppActivity.SHOW;
		if (show == open) {
			return false;
		}
		// Without animation the panel is simply made VISIBLE or GONE; otherwise the activity fades
		// it in or out.
		if (!animate) {
			panel.setVisibility(show ? View.VISIBLE : View.GONE);
		} else if (show) {
			activity.animateIn(panel, android.R.anim.fade_in);
		} else {
			activity.animateOut(panel, android.R.anim.fade_out);
		}
		return true;
	}
}
