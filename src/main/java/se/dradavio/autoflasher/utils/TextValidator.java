package se.dradavio.autoflasher.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import se.dradavio.autoflasher.R;

/**
 * Validates a field's text after each change. The validator is kept on its field, so that
 * checkValidation can run it on a field never typed in.
 */
public abstract class TextValidator implements TextWatcher {

	private final TextView textView;

	public TextValidator(TextView textView) {
		this.textView = textView;
		textView.setTag(R.id.text_validator, this);
	}

	public abstract void validate(TextView textView, String text);

	public static void checkValidation(TextView... textViews) {
		for (TextView textView : textViews) {
			TextValidator validator = (TextValidator) textView.getTag(R.id.text_validator);

			if (validator != null) {
				validator.validate(textView, textView.getText().toString());
			}
		}
	}

	@Override
	public final void afterTextChanged(Editable s) {
		validate(textView, s.toString());
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
