/*
 * Shows a fixed explanatory screen for the overlap guide by inflating one layout into the
 * container, with no state or event handling.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ixnovan.utsushite.copy.R;

/**
 * 重ね合わせガイドの詳細説明を表示する画面.
 *
 */
public class OverlapGuideFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.over_lap_guide, container, false);
	}
}
