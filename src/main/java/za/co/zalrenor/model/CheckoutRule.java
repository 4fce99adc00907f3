/*
 * Loads the checkout rule ids linked to one input request from the InputRequest_has_CheckoutRule
 * table, making one CheckoutRule per row with only its id set. The query text is built on the
 * first call to getQuery and then reused, with the input request id bound as its single parameter.
 */
package za.co.zalrenor.model;

import android.database.Cursor;

import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class CheckoutRule
{
	public static final int HIDE_ADDRESS_INFO = 1;
	
	private static transient String query;

	private int idCheckoutRule = 0;

	public int getIdCheckoutRule()
	{
		return idCheckoutRule;
	}

	public void setIdCheckoutRule(int idCheckoutRule)
	{
		this.idCheckoutRule = idCheckoutRule;
	}

	/**
	 * Returns an empty list when no rows match; the cursor is closed before returning.
	 */
	public static ArrayList<CheckoutRule> findAll(int idInputRequest)
	{
		ArrayList<CheckoutRule> checkoutRules = new ArrayList<CheckoutRule>();
		CheckoutRule checkoutRule;
		String[] whereArgs = {String.valueOf(idInputRequest)};
		Cursor cursor = App.getInstance().writableDb.rawQuery(getQuery(), whereArgs);

		while (cursor.moveToNext())
		{
			checkoutRule = new CheckoutRule();
			checkoutRule.setIdCheckoutRule(Integer.parseInt(cursor.getString(cursor.getColumnIndex("idCheckoutRule"))));

			checkoutRules.add(checkoutRule);
		}

		cursor.close();
		return checkoutRules;
	}

	private static String getQuery()
	{
		if (query == null)
		{
			query = "SELECT * FROM " + "InputRequest_has_CheckoutRule" + " WHERE " + "idInputRequest" + "=?";
		}

		return query;
	}

}
