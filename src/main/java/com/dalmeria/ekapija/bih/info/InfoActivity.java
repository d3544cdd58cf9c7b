/*
 * Info screen whose single Index action inflates the layout, marks the menu button pressed and
 * sets up tab navigation. It then builds the three tab helpers, which look up their views in that
 * layout and so must come after setContentView.
 */
package com.dalmeria.ekapija.bih.info;

import android.widget.ImageView;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.StandardTabNavigator;

public class InfoActivity extends AppActivity {
	@Override
	protected String[] triggerOnResume() {
		return new String[] { "Index" };
	}

	public void __Index() {
		setContentView(R.layout.info__index);
		((ImageView) this.findViewById(R.id.btn_menu)).setImageState(new int[] { android.R.attr.state_pressed }, true);

		new StandardTabNavigator(this, null, R.id.panelsController, R.id.tabs);

		new TabPreferances(this);
		new TabFeedback(this);
		new TabInfo(this);
	}
}
