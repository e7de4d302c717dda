package android.support.v4.app;

import android.animation.Animator;
import android.os.Bundle;

public class CompatFragment extends Fragment {

	@Override
	void performSaveInstanceState(Bundle outState) {
		onSaveInstanceState(outState);
	}
	
	public final FragmentManager getSupportChildFragmentManager() {
		return super.getChildFragmentManager();
	}
	
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Returning null disables animator transitions for every subclass that does not override
		// this.
		return null;
	}

}
