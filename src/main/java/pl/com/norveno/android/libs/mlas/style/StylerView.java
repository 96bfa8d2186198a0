package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Rule;

/**
 * A style editor shown by LayerStyleActivity for one layer. Subclasses inflate their own layout
 * into this view and hand the edited rules back through prepareStyledRule.
 */
public abstract class StylerView extends LinearLayout {

	public StylerView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * Returns the edited rules to be stored as the layer style.
	 */
	public abstract ArrayList<Rule> prepareStyledRule();

	/**
	 * False when this editor cannot produce rules, so there is nothing to save.
	 */
	public abstract boolean hasPreparedStyledRule();

	/**
	 * Replaces the symbolizers of the rule at the given list position with the ones edited in a
	 * single-rule screen.
	 */
	public abstract void updateAdapter(Context context, ArrayList<BaseSymbolizer> symbolizers, int position);
}
