/*
 * Sends one "insert" request for a User object holding only the current user's id and a
 * single-address list made from deliveryAddress. The request also carries notification parameters,
 * the session id and the user id. Set deliveryAddress before the task runs, because it is the only
 * address placed in the list.
 */
package za.co.zalrenor.tasks2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.User;

public class SendNotificationTask extends ServerTask
{
	public Address deliveryAddress = null;

	public SendNotificationTask()
	{
		// Turns off the inherited retry flag for this request.
		allowRetry = false;
	}

	@Override
	protected void doInBackground()
	{
		String json = buildUserJson();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "3c491ff2-7755-4a0a-ac29-e8bcbd945cd1"));
		nameValuePairs.add(new BasicNameValuePair("ACTION", "insert"));
		nameValuePairs.add(new BasicNameValuePair("OBJ_TYPE", "User"));
		nameValuePairs.add(new BasicNameValuePair("NOTIFICATION_STORED_PROC", "getCallCenterUserNotifications"));
		nameValuePairs.add(new BasicNameValuePair("NOTIFICATION_DATA", "updateUsers"));
		nameValuePairs.add(new BasicNameValuePair("JSON", json));
		nameValuePairs.add(new BasicNameValuePair("SESSION_ID", app.model.getCurrentUser().getSessionId()));
		nameValuePairs.add(new BasicNameValuePair("USER_ID", app.model.getCurrentUserId()));
		sendRequest(nameValuePairs);
	}

	private String buildUserJson()
	{
		// Starts from a blank user, so the JSON holds only the id and addresses set here plus
		// whatever createBlankUser fills in.
		User user = User.createBlankUser();
		user.setIdUser(app.dataLoader.getUser().getIdUser());
		ArrayList<Address> list = new ArrayList<Address>();
		list.add(deliveryAddress);
		user.setAddresses(list);
		return app.gson.toJson(user);
	}
}
