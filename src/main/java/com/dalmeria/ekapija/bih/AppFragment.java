/*
 * Base for fragments whose host activity type is AppActivity.
 */
package com.dalmeria.ekapija.bih;

import com.dalmeria.studio.DalmeriaFragment;

public abstract class AppFragment extends DalmeriaFragment<AppActivity> {}
