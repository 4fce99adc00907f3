/*
 * Applies the server's reply to saving the model's current address to the user's address list, and
 * returns whether it succeeded. The JSON reply is parsed into a primary-key holder. On error code
 * "0", an existing address (non-zero id) is copied over its matching list entry, while a new one
 * takes the returned key as its id and is appended. The address book fragment is then notified and
 * the list sorted. Any exception, including an unparseable reply, shows a generic alert and logs
 * the reply Base64-encoded with the stack trace.
 */
package za.co.zalrenor.ordering;

import android.util.Base64;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;
import java.util.Collections;

import za.co.zalrenor.fragment.AddressBookFragment;
import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.User;
import za.co.zalrenor.tasks2.PrimaryKeyHolder;
import android.util.Log;

public class AddAddressResponseHandler {
    private App app = App.getInstance();

    public boolean handleAddAddressResponse(String resultString)  {
        boolean success = false;
        try {
            PrimaryKeyHolder result = app.gson.fromJson(resultString, PrimaryKeyHolder.class);
            Address address = app.model.getCurrentAddress();
            // Any other error code returns false with no alert shown.
            if (result.errorCode.equals("0")) {
                User currentUser = app.dataLoader.getUser();
                // An id of 0 marks an address the server has not stored yet, so only a non-zero id
                // is looked up here; if no entry has that id, the list is left unchanged.
                if(address.getIdAddress() != 0){
                    ArrayList<Address> addresses = currentUser.getAddresses();
                    for(int i = 0; i < addresses.size(); i++){
                        Address existingAddress = addresses.get(i);
                        if(existingAddress.getIdAddress() == address.getIdAddress()){
                            existingAddress.copy(address);
                            break;
                        }
                    }
                }
                else {
                    // parseInt throws on a missing or non-numeric key; the catch below turns that
                    // into the error alert and a false result.
                    address.setIdAddress(Integer.parseInt(result.primaryKey));
                    currentUser.getAddresses().add(address);
                }
                app.getAddressBookFragment().notifyAddressesChanged();
                Collections.sort(currentUser.getAddresses());
                // The profile screen is pointed back at the address book only when neither the
                // checkout flag nor the restaurants flag is set.
                if (! app.model.addingAddressFromCheckout
                        && ! app.model.addingAddressFromRestaurants) {
                    app.model.currentProfileFragmentClass = AddressBookFragment.class;
                }
                success = true;
            }
        } catch (Exception e) {
            app.alertPresenter.showAlert(app.getString(R.string.error), "An error occurred. Please try again.");
            try {
                // A failure while encoding or logging is only printed, so the method still returns
                // false.
                String base64Encoded = Base64.encodeToString(resultString.getBytes("UTF-8"), Base64.DEFAULT);
                app.backend.logErrorWithStackTrace("HandleAddAddressResponseTask", "execute", "ERROR", "Error adding address\\n\\n*resultString:* " + base64Encoded, Log.getStackTraceString(e));
            } catch (Exception e2){
                e2.printStackTrace();
            }
        }
        return success;
    }
}
