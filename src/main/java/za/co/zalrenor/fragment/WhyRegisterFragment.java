/*
 * Static screen explaining why to register, sliding in from the right and preloading
 * RegisterFragment as its likely next screen.
 */
package za.co.zalrenor.fragment;

import com.appetite.conclude.co.za.R;

public class WhyRegisterFragment extends AbstractAnimatedFragment {

    /*
     * App Constructor
     */
    
    public WhyRegisterFragment() {
        parentClass = TransitionBackgroundFragment.class;
        layoutResId = R.layout.fragment_why_register;
        enterAnimResId = R.anim.slide_in_from_right;
        exitAnimResId = R.anim.slide_out_to_right;
        showBackLabel = false;
        preloadClasses.add(RegisterFragment.class);
    }
}
