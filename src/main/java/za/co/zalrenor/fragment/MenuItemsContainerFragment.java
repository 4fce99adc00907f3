/*
 * Hosts the list of menu items for the selected category. The constructor names the parent, embeds
 * MenuItemsListFragment as a child, and preloads the fragments it links to. The enter and exit
 * animations depend on which fragment came before or comes next, and updateBackLabel fills the
 * header and category labels from app.model.
 */
package za.co.zalrenor.fragment;

import android.view.animation.Animation;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

public class MenuItemsContainerFragment extends AbstractGatedFragment {
	
	private Animation slideInFromLeftAnimation;
	private Animation slideInFromRightAnimation;
	private Animation slideOutToLeftAnimation;
	private Animation slideOutToRightAnimation;
	private Animation fadeOutAnimation;
	private Animation fadeInAnimation;
	
	private TextView categoryTextView = null;
	
	public MenuItemsContainerFragment() {
		// MenuItemsListFragment is the child shown inside this layout; the preload list covers the
		// item detail, categories and cart screens.
		parentClass = LowViewFragment.class;
		layoutResId = R.layout.fragment_menu_items;
		childClasses.add(MenuItemsListFragment.class);
		preloadClasses.add(MenuItemFragment.class);
		preloadClasses.add(MenuCategoriesFragment.class);
		preloadClasses.add(CartFragment.class);
	}
	
	@Override
	protected void loadAnimations() {
		slideInFromLeftAnimation = loadAnimationWithListener(R.anim.slide_in_from_left);
		slideInFromRightAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);
		slideOutToLeftAnimation = loadAnimation(R.anim.slide_out_to_left);
		slideOutToRightAnimation = loadAnimation(R.anim.slide_out_to_right);
		fadeInAnimation = loadAnimationWithListener(R.anim.fade_in);
		fadeOutAnimation = loadAnimation(R.anim.fade_out);
	}

	@Override
	public void startEnterAnimation() {
		// Coming from categories slides in from the right and coming back from an item detail
		// slides in from the left; a CartItemFragment falls through to the fade case, and anything
		// else gets no animation.
		if (app.previousFragment instanceof MenuCategoriesFragment) {
			runAnimation(slideInFromRightAnimation);
		} else if (app.previousFragment instanceof MenuItemFragment && !(app.previousFragment instanceof CartItemFragment)) {
			runAnimation(slideInFromLeftAnimation);
		} else if (app.previousFragment.parentFragment instanceof LowViewFragment) {
			runAnimation(fadeInAnimation);
		}
	}

	@Override
	public void startExitAnimation() {
		// Mirrors startEnterAnimation, using app.currentFragment as the destination.
		if (app.currentFragment instanceof MenuCategoriesFragment) {
			runAnimation(slideOutToRightAnimation);
		} else if (app.currentFragment instanceof MenuItemFragment && !(app.currentFragment instanceof CartItemFragment)) {
			runAnimation(slideOutToLeftAnimation);
		} else if (app.currentFragment.parentFragment instanceof LowViewFragment) {
			runAnimation(fadeOutAnimation);
		}
	}
	
	@Override
	protected void attachView() {
		super.attachView();
		
		categoryTextView = (TextView) fragmentView.findViewById(R.id.categoryTextView);

	}
	
	@Override
	protected void updateBackLabel() {
		super.updateBackLabel();
		
		// Both app.model.selectedRestaurant and selectedCategory must be non-null here, as must
		// the categoryTextView found in attachView.
		headerBar.setBackLabel(app.getResources().getString(R.string.menu));
		headerBar.setHeaderLabel(app.model.selectedRestaurant.getName());
		categoryTextView.setText(app.model.selectedCategory.getName());
	}
	
	@Override public String getTitle() {
		return app.model.selectedCategory.getName();
	}

}
