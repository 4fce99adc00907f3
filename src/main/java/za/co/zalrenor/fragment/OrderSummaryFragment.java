/*
 * Order-summary screen under LowViewFragment. It shows the selected restaurant's name, the
 * pre-order number, the user's full name and a total that includes the delivery fee. The
 * place-order button passes checkout to the app's data loader. refreshOrderNumber and refreshTotal
 * let other code update the two text views after attachView has found them.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.math.BigDecimal;

public class OrderSummaryFragment extends AbstractGatedFragment {

    private TextView orderNumberView = null;
    private TextView totalView = null;

    public OrderSummaryFragment() {
        this.parentClass = LowViewFragment.class;
        this.layoutResId = R.layout.fragment_menu;
        this.showBackLabel = false;
        this.childClasses.add(ScreenCallback.class);
        this.childClasses.add(MenuItemsListFragment.class);
        this.childClasses.add(CartListFragment.class);
        this.preloadClasses.add(MenuItemsContainerFragment.class);
        this.preloadClasses.add(RestaurantFragment.class);
    }

    @Override
    protected void attachView() {
        super.attachView();
        this.orderNumberView = (TextView) this.fragmentView.findViewById(R.id.orderNumberTextView);
        this.totalView = (TextView) this.fragmentView.findViewById(R.id.totalTextView);
        this.setupPlaceOrderButton();
    }

    /**
     * The click only calls submitCheckout; this screen changes none of its own state on click.
     */
    private void setupPlaceOrderButton() {
        View view = this.fragmentView.findViewById(R.id.placeOrderButton);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.dataLoader.submitCheckout();
            }
        });
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        this.headerBar.setHeaderLabel(this.app.model.selectedRestaurant.getName());
        // Order number and user name are re-read from the model and data loader on every refresh,
        // so both must be available before the screen shows.
        this.orderNumberView.setText(this.app.model.getPreOrderNumberAsString());
        this.headerBar.setTopRightLabel(this.app.dataLoader.getUser().getFullName());
    }

    @Override
    protected void preEnter() {
        super.preEnter();
        this.app.backend.logActivity("5");
    }

    @Override
    public String getTitle() {
        return this.app.getResources().getString(R.string.menu);
    }

    /**
     * attachView must have run first, since orderNumberView is looked up there.
     */
    public void refreshOrderNumber() {
        this.orderNumberView.setText(this.app.model.getPreOrderNumberAsString());
    }

    /**
     * The total is the model's total plus the delivery fee when one is set. The fee is spelled out
     * only when a delivery address is also selected. Example: 100 with a fee of 15 gives "R 115.00
     * (Including delivery fee of R 15.00)". With no address it gives just "R 115.00".
     */
    public void refreshTotal() {
        BigDecimal total = this.app.model.currentTotalWithoutJam;
        if (this.app.model.deliveryFee != null) {
            total = total.add(this.app.model.deliveryFee);
        }
        StringBuilder builder = new StringBuilder();
        builder.append("R ");
        builder.append(total.setScale(2));

        if (this.app.model.selectedDeliveryAddress != null) {
            if (this.app.model.deliveryFee != null) {
                builder.append("  (");
                builder.append("Including delivery fee of R ").append(this.app.model.deliveryFee.setScale(2));
                builder.append(")");
            }
        }

        this.totalView.setText(builder.toString());
    }
}
