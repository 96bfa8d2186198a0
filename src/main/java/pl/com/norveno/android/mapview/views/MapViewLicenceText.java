/*
 * Frame layout that shows map licence text parsed as HTML. The styled attribute "vertical" chooses
 * one of two inflated layouts, and only the horizontal one makes links in the text clickable.
 */
package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

/**
 * View for displaying licence text on a map.
 * 
 * 
 */
public class MapViewLicenceText extends FrameLayout {
	private TextView licenceTextView;

	public MapViewLicenceText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.MapViewLicenceText);
		boolean isVertical = styledAttributes.getBoolean(
				R.styleable.MapViewLicenceText_vertical, false);
		// The TypedArray is read first and recycled before inflation, since nothing else needs it.
		styledAttributes.recycle();

		if (isVertical) {
			inflate(context, R.layout.map_view_licence_vert, this);
		} else {
			inflate(context, R.layout.map_view_licence, this);
		}

		this.licenceTextView = (TextView) this
				.findViewById(R.id.map_view_licence_textView);
		if (!isVertical) {
			this.licenceTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
		}
	}

	public void setLicenceText(String text) {
		// Null or empty text clears the view instead of passing it to Html.fromHtml.
		if (!StringUtils.isNullOrEmpty(text)) {
			this.licenceTextView.setText(Html.fromHtml(text));
		} else {
			this.licenceTextView.setText(StringUtils.EMPTY);
		}
	}
}
