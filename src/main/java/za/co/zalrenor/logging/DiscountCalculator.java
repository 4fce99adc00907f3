/*
 * Computes the cart discount from the selected restaurant's special, writes subtotal, discount and
 * total into the shared app model, and pushes them to the cart and checkout screens. applyDiscount
 * must store the subtotal in the model first, because calculateSpecialDiscount reads it from
 * there. The fragments are looked up from App on first use and then kept.
 */
package za.co.zalrenor.logging;

import java.math.BigDecimal;

import za.co.zalrenor.fragment.CartFragment;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.OrderSummaryFragment;
import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Discount;
import za.co.zalrenor.model.Special;

public class DiscountCalculator {

	private CartFragment cartFragment = null;
	private CheckoutFragment checkoutFragment = null;
	private OrderSummaryFragment summaryService = null;
	private App app = App.getInstance();
	
	public DiscountCalculator(){
		
	}
	
	public void applyDiscount(BigDecimal currentSubTotalBeforeDiscount){
		//Determine sub total before discount
		app.model.currentSubTotalBeforeDiscount = currentSubTotalBeforeDiscount;
		BigDecimal discountAmount = null;
		// A zero subtotal skips the special entirely, giving a zero discount and the zero subtotal
		// as total.
		if(currentSubTotalBeforeDiscount.compareTo(BigDecimal.ZERO)==0){
			discountAmount = BigDecimal.ZERO;
			app.model.currentTotalWithoutJam = currentSubTotalBeforeDiscount;
		}else{
			discountAmount = calculateSpecialDiscount();
			// The discount is capped at the subtotal so the total never goes below zero; e.g. a
			// flat 80 off a 50 subtotal becomes 50, leaving a total of 0.
			if(currentSubTotalBeforeDiscount.subtract(discountAmount).compareTo(BigDecimal.ZERO)<0){
				discountAmount = currentSubTotalBeforeDiscount;
			}
			app.model.currentTotalWithoutJam = currentSubTotalBeforeDiscount.subtract(discountAmount);
		}
		app.model.discount = discountAmount;
		getCartFragment().setDiscount(discountAmount);
		getCartFragment().setSubTotal(app.model.currentSubTotalBeforeDiscount);
		getCartFragment().setTotal(app.model.currentTotalWithoutJam);
		getCartFragment().updateSubTotalVisibility();
		//Update checkout page
		getCheckoutFragment().updateTotal();	
	}

	private CartFragment getCartFragment(){
		if(cartFragment == null){
			cartFragment = (CartFragment) app.getFragment(CartFragment.class);
		}
		return cartFragment ;
	}
	
	private CheckoutFragment getCheckoutFragment(){
		if(checkoutFragment == null){
			checkoutFragment = (CheckoutFragment) app.getFragment(CheckoutFragment.class);
		}
		return checkoutFragment ;
	}
	
	private BigDecimal calculateSpecialDiscount() {
		BigDecimal discountValue = new BigDecimal(0);
		Special special = app.model.selectedRestaurant.getValidSpecial();
		BigDecimal subTotal = app.model.currentSubTotalBeforeDiscount;
		// A discount applies only with a non-empty cart and a valid discount-on-total special
		// whose voucher, when it needs one, passes isVoucherValid; otherwise it stays zero.
		if(app.model.cart.size()>0 && 
				special !=null && 	
				special.getIdSpecialType() == Special.DISCOUNT_ON_TOTAL &&
				(!special.getHasVoucher() || (special.getHasVoucher() && isVoucherValid(app.model.voucherCode)))){
			discountValue = calculateDiscount(special, subTotal);
		}
		return discountValue;
	}

	public boolean isVoucherValid(String voucherCode) {
		// Checks length only, 3 to 12 characters inclusive; the code must not be null.
		return voucherCode.length()>=3 && voucherCode.length()<=12;
	}

	private BigDecimal calculateDiscount(Special special, BigDecimal subTotal) {
		// A special with no discount gives zero. Type 2 is a flat amount; any other type is a
		// percentage of the subtotal, rounded up to cents (the cart shows it with two decimals).
		Discount discount = special.getDiscount();
		BigDecimal discountValue = null;
		if(discount==null){
			discountValue = new BigDecimal(0);
		}else{
			if(discount.getIdDiscountType()==Discount.VALUE){ // flat amount
				discountValue = discount.getValue();
			}else{// percentage
				// E.g. 15 percent of 99.99 is 14.9985, which becomes 15.00.
				discountValue = subTotal.multiply(discount.getValue()).divide(new BigDecimal(100), 2, BigDecimal.ROUND_CEILING);
			}
		}
		return discountValue;
	}
	
}
