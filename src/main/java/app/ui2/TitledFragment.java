package app.ui2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment that sets the activity title from its "caption" argument.
 */
public class TitledFragment extends Fragment {
	/**
	 * The caption is stored under "caption", the key onStart reads.
	 */
	public static TitledFragment newInstance(String titleCaption) {
		final TitledFragment infoFrag = new TitledFragment();
		final Bundle arg = new Bundle();
		arg.putString("caption", titleCaption);
		infoFrag.setArguments(arg);
		return infoFrag;
	}

	@Override public void onStart() {
		super.onStart();
		// Without arguments, the title is left unchanged.
		if(getArguments() != null) {
			getActivity().setTitle(getArguments().getString("caption"));
		}
	}
}
