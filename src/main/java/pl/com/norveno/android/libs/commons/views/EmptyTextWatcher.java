package pl.com.norveno.android.libs.commons.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Marks a field with the given error while its text is empty and clears the mark otherwise.
 */
public class EmptyTextWatcher implements TextWatcher {

	private final TextView view;
	private final String error;

	public EmptyTextWatcher(TextView view, String error) {
		this.view = view;
		this.error = error;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		view.setError(s.toString().trim().isEmpty() ? error : null);
	}
}
