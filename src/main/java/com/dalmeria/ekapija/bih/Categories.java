package com.dalmeria.ekapija.bih;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.studio.view.LockingHorizontalScrollView;
import com.dalmeria.studio.view.WideLinearLayout;

import java.util.ArrayList;

/**
 * The categories of the articles screen: a strip of the active categories' names over one list
 * panel page each, and a menu that switches categories on and off.
 */
public class Categories {
	
	/**
	 * Called with the panel now shown and the category it is tagged with.
	 */
	public interface OnCategoryChangeListener {
		public void onChange(View panel, Category category);
	}
	
	/**
	 * Fills the menu with every category and the strip and pager with the active ones.
	 */
	public static void populate(final AppActivity activity, final ArrayList<Category> categories) {
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.categoriesMenu);
		menu.removeAllViews();
		
		for (final Category category : categories) {
			final View item = activity.inflate(R.layout.z_inc_categories_menu_item, menu);
			((TextView) item.findViewById(R.id.name)).setText(category.getName());
			markCategory(item, category.isActive());
			
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The last active category stays on, so the screen always has a list.
					if (category.isActive() && getActive(categories).size() == 1) {
						return;
					}
					category.setActive(!category.isActive());
					markCategory(item, category.isActive());
					// Every panel is new after a change, so all active categories are marked to
					// load again.
					buildPanels(activity, categories, true);
				}
			});
		}
		
		activity.onClick(R.id.btn_categoriesMenu, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleCategoriesMenu(activity, AppActivity.TOGGLE, true);
			}
		});
		// A tap beside the items closes the menu.
		activity.onClick(R.id.categoriesMenuOverlay, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleCategoriesMenu(activity, AppActivity.HIDE, true);
			}
		});
		
		// The first build only creates empty panels, so no category is marked to load again.
		buildPanels(activity, categories, false);
	}
	
	private static void markCategory(View item, boolean active) {
		((ImageView) item.findViewById(R.id.category_box)).setImageResource(
				active ? R.drawable.ic_check_active : R.drawable.ic_check_inactive);
	}
	
	/**
	 * One strip name and one list panel (tagged with its category) per active category; rebuilt
	 * panels are empty, so their categories are marked to load again.
	 */
	private static void buildPanels(final AppActivity activity, ArrayList<Category> categories, boolean recycle) {
		final HorizontalScrollView strip = (HorizontalScrollView) activity.findViewById(R.id.categoriesScroll);
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.categoriesScrollWrapper);
		WideLinearLayout panels = (WideLinearLayout) activity.findViewById(R.id.panelsWrapper);
		LockingHorizontalScrollView controller = (LockingHorizontalScrollView) activity.findViewById(R.id.panelsController);
		
		tabs.removeAllViews();
		panels.removeAllViews();
		
		ArrayList<Category> active = getActive(categories);
		// Name i and panel i belong to active category i, so a controller page equals
		// getPhysicalPosition.
		View[] controls = new View[active.size()];
		for (int i = 0; i < active.size(); i++) {
			Category category = active.get(i);
			// Set on every active category, the unchanged ones too, because every panel is
			// rebuilt.
			category.mRecycle = recycle;
			
			controls[i] = activity.inflate(R.layout.z_inc_categories_scroll_item, tabs);
			((TextView) controls[i]).setText(category.getName());
			
			ListPanel panel = new ListPanel(activity, null);
			panel.setTag(category);
			category.setListPanel(panel);
			panels.addView(panel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		
		controller.setLinearControls(controls, true, new LockingHorizontalScrollView.LienarControlsManager() {
			@Override
			public void onActive(View control, Integer order) {
				// Centering example: a name at left 400 and 100 wide, in a 300-wide strip, scrolls
				// to 300, which leaves 100 on each side.
				activity.setBackgroundResourceWithPadding(control, R.drawable.tab_active);
				((TextView) control).setTextColor(activity.getResources().getColor(R.color.txt_primary));
				// The active name is brought to the middle of the strip.
				strip.smoothScrollTo(control.getLeft() - (strip.getWidth() - control.getWidth()) / 2, 0);
			}
			
			@Override
			public void onInactive(View control, Integer order) {
				activity.setBackgroundResourceWithPadding(control, R.drawable.tab_inactive);
				((TextView) control).setTextColor(activity.getResources().getColor(R.color.txt_dimmed));
			}
		});
		// Every rebuild starts again at the first active category.
		controller.setPosition(0);
	}
	
	/**
	 * The listener hears of the page shown now and of every later page change.
	 */
	public static void setOnCategoryChangeListener(AppActivity activity, final OnCategoryChangeListener listener) {
		LockingHorizontalScrollView controller = (LockingHorizontalScrollView) activity.findViewById(R.id.panelsController);
		final ViewGroup panels = (ViewGroup) activity.findViewById(R.id.panelsWrapper);
		
		controller.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
			@Override
			public void onChange(LockingHorizontalScrollView scrollView, Integer page, Integer move) {
				// getChildAt gives null for a page with no panel, and notifyChange skips that.
				notifyChange(panels.getChildAt(page), listener);
			}
		});
		// Reported at once, so the listener does not wait for the first swipe.
		notifyChange(panels.getChildAt(controller.getPosition()), listener);
	}
	
	private static void notifyChange(View panel, OnCategoryChangeListener listener) {
		if (panel != null) {
			listener.onChange(panel, (Category) panel.getTag());
		}
	}
	
	/**
	 * Opens (1), closes (0) or toggles (2) the categories menu; true when it changed.
	 */
	public static boolean toggleCategoriesMenu(AppActivity activity, int what, boolean animate) {
		return Navigation.toggle(activity, activity.findViewById(R.id.categoriesMenuWrapper), what, animate);
	}
	
	/**
	 * The name of the category of that spectype, null when none has it.
	 */
	public static String getNameFromSpectype(String spectype, ArrayList<Category> categories) {
		for (Category category : categories) {
			// News categories all have spectype "", so "" matches the first of them. Every
			// category needs a non-null spectype.
			if (category.getSpectype().equals(spectype)) {
				return category.getName();
			}
		}
		return null;
	}
	
	/**
	 * Null when no category has that name; with duplicate names the first one wins.
	 */
	public static Category getCategoryFromName(String name, ArrayList<Category> categories) {
		for (Category category : categories) {
			if (category.getName().equals(name)) {
				return category;
			}
		}
		return null;
	}
	
	/**
	 * The page of a category among the active ones.
	 */
	public static int getPhysicalPosition(Category category, ArrayList<Category> categories) {
		// -1 for a category that is inactive or not in the list.
		return getActive(categories).indexOf(category);
	}
	
	/**
	 * Keeps the order of the full list, which is the order of the strip and the pages.
	 */
	private static ArrayList<Category> getActive(ArrayList<Category> categories) {
		ArrayList<Category> active = new ArrayList<Category>();
		for (Category category : categories) {
			if (category.isActive()) {
				active.add(category);
			}
		}
		return active;
	}
}
