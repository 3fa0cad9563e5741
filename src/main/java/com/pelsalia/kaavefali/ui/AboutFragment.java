/*
 * Inflates the about screen and wires two buttons that each open a URL taken from string resources
 * with an ACTION_VIEW intent. It then fills the version label by substituting a fixed version
 * string into a Phrase template.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsalia.kaavefali.R;
import com.squareup.phrase.Phrase;

public class AboutFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	
		// Passes false so the fragment framework, not this method, attaches the view to the
		// container.
		View rootView = inflater.inflate(R.layout.about_fragment, container, false);

		Button button = (Button) rootView.findViewById(R.id.btn_website);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The URL is read when the button is clicked, so getString needs the fragment to
				// be attached at that moment.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_url)));
				startActivity(intent);
			}
		});
		button = (Button) rootView.findViewById(R.id.btn_feedback);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_feedback_url)));
				startActivity(intent);
			}
		});
		TextView versionTextView = (TextView) rootView.findViewById(R.id.txt_about_version);
		// The template must contain a "version" key, since Phrase fails when a placeholder is left
		// unfilled.
		Phrase phrase = Phrase.from(getActivity(), R.string.about_version_format);
		phrase.put("version", "1.9.60 - 282");
		versionTextView.setText(phrase.format().toString());

		return rootView;
	}

}
