/*
 * Sends an error report to the backend in two forms: a comma-separated argument string for a
 * stored procedure, and a formatted text message sent as SLACK_MESSAGE. Callers fill the public
 * fields before running it. When it finishes, a non-null response is passed to listener if one is
 * set.
 */
package za.co.zalrenor.tasks2;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import za.co.zalrenor.config.DeviceInfo;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogErrorTask extends ServerTask {

    public String className = null;
    public String methodName = null;
    public String level = null;
    public String message = null;
    public String stackTrace = null;

    @Override
    protected void doInBackground() {
        String logArgs = buildLogArgs();
        String slackMessage = buildSlackMessage();

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("PROCESS_ID", "e1130ba4-ade6-45ba-978d-a6a602a6317d"));
        parameters.add(new BasicNameValuePair("STORED_PROC", "logError2"));
        parameters.add(new BasicNameValuePair("PROC_ARGS", logArgs));
        parameters.add(new BasicNameValuePair("SLACK_MESSAGE", slackMessage));
        sendRequest(parameters);
    }

    @Override
    protected void onPostExecute() {
        if (result != null && listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * Produces ten comma-separated values: class, method, level, message, platform, OS version,
     * app version, density DPI, Base64 stack trace and user id. Commas inside the message become
     * "..." so the value count stays fixed; the other fields are not altered. Example: message
     * "a,b" is sent as "a...b", and null fields appear as "null".
     */
    private String buildLogArgs() {
        StringBuilder args = new StringBuilder();
        args.append(className).append(",");
        args.append(methodName).append(",");
        args.append(level).append(",");
        args.append(String.valueOf(message).replaceAll(",", "...")).append(",");
        args.append(DeviceInfo.platform).append(",");
        args.append(DeviceInfo.osVersion).append(",");
        args.append(DeviceInfo.appVersion).append(",");
        args.append(DeviceInfo.densityDpi).append(",");
        // A null stack trace makes getBytes throw, which is caught and replaced by the text
        // "null".
        try { args.append(Base64.encodeToString(stackTrace.getBytes("UTF-8"), Base64.DEFAULT)); }
        catch (Exception e) { args.append("null"); }
        args.append(",");

        String userId = app.model.getCurrentUserId();
        if (userId != null) {
            args.append(userId);
        }
        else {
            args.append("null");
        }

        return args.toString();
    }

    /**
     * Builds the text with bold-style labels. It starts with the message, with double quotes
     * turned into single quotes, then class, method and level. Next come an identity line and the
     * device details, and the stack trace last when present.
     */
    private String buildSlackMessage() {
        StringBuilder result = new StringBuilder();
        String userId = app.model.getCurrentUserId();
        String userName = app.getMostRecentUserFullname();

        result.append(String.valueOf(message).replaceAll("\"", "'")).append("\\n\\n");
        result.append("*Class:* ").append(className).append("\\n");
        result.append("*Method:* ").append(methodName).append("\\n");
        result.append("*Level:* ").append(level).append("\\n");

        // With a user id, the name is added when known. Without one, the last 8 characters of the
        // device token identify the device, and tokens of 7 characters or fewer are left out.
        // Example: a 20-character token contributes substring(12).
        if (userId != null) {
            if (userName != null) {
                result.append("*User:* ").append(userName).append(" (").append(userId).append(")").append("\\n");
            }
            else {
                result.append("*User:* ").append(userId).append("\\n");
            }
        }
        else {
            String token = app.model.getDevice().getDeviceToken();
            if (token != null && token.length() > 7) {
                result.append("*Token:* ").append(token.substring(token.length() - 8)).append("\\n");
            }
        }

        result.append("*DPI:* ").append(DeviceInfo.densityDpi).append("\\n");
        result.append("*OS:* ").append(DeviceInfo.platform).append("\\n");
        result.append("*OS Version:* ").append(DeviceInfo.osVersion).append("\\n");
        result.append("*App Version:* ").append(DeviceInfo.appVersion);

        if (stackTrace != null) {
            // Tabs become four spaces and double quotes become single quotes.
            result.append("\\n\\n").append(stackTrace.replace("\n", "\\n").replace("\t", "    ").replace("\"", "'"));
        }

        return result.toString();
    }
}
