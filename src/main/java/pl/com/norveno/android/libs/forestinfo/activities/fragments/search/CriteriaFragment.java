package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * A tab of the subarea search (ForestInfoFragment): each field hands its condition (operator and
 * value, SearchHelper.prepareCondition) to the parent as soon as it changes.
 */
public abstract class CriteriaFragment extends Fragment {

	/** Receives the condition of one field. */
	protected interface Criterion {
		void set(ForestInfoFragment search, String condition);
	}

	/** Receives the state of one check box. */
	protected interface Check {
		void set(ForestInfoFragment search, Boolean checked);
	}

	private View mView;

	protected abstract int getLayout();

	/** Binds the fields of the tab with field, criterion and check. */
	protected abstract void bindFields();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;
		mView = inflater.inflate(getLayout(), container, false);
		bindFields();
		return mView;
	}

	protected ForestInfoFragment getSearch() {
		return (ForestInfoFragment) getParentFragment();
	}

	/**
	 * A text field with the operator typed in front of the value ("&gt;=40", "SO", "B*").
	 */
	protected void field(int fieldId, final Criterion criterion) {
		final EditText field = (EditText) mView.findViewById(fieldId);
		field.addTextChangedListener(new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				criterion.set(getSearch(), SearchHelper.prepareCondition(field));
			}
		});
	}

	/**
	 * A value field with an operator list beside it.
	 */
	protected void field(int fieldId, int operatorId, final Criterion criterion) {
		final EditText field = (EditText) mView.findViewById(fieldId);
		final InstantAutoComplete operator = operator(operatorId);
		Watcher watcher = new Watcher() {
			@Override
			public void afterTextChanged(Editable s) {
				criterion.set(getSearch(), SearchHelper.prepareCondition(field, operator));
			}
		};
		field.addTextChangedListener(watcher);
		operator.addTextChangedListener(watcher);
	}

	protected InstantAutoComplete operator(int operatorId) {
		InstantAutoComplete operator = (InstantAutoComplete) mView.findViewById(operatorId);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.forestinfo_search_operators,
				R.layout.forestinfo_dropdown_item_operators);
		operator.setAdapter(adapter);
		operator.setText(adapter.getItem(0));
		return operator;
	}

	protected void check(int checkId, final Check check) {
		((CheckBox) mView.findViewById(checkId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				check.set(getSearch(), isChecked);
			}
		});
	}

	protected View getFieldsView() {
		return mView;
	}

	protected abstract static class Watcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int before, int start, int count) {
		}
	}
}
