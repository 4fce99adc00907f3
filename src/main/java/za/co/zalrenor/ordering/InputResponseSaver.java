/*
 * Records a user's text answer to an input request in the data loader's user's response list. The
 * list is searched for an entry with the same request id: the first match is overwritten in place,
 * otherwise a new response is appended. Responses live on the in-memory user object.
 */
package za.co.zalrenor.ordering;

import java.util.List;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.InputRequest;
import za.co.zalrenor.model.InputResponse;
import za.co.zalrenor.model.User;

public class InputResponseSaver {
    private App app = App.getInstance();

    public void saveResponse(InputRequest inputRequest, String text) {
        boolean existingUpdated = false;
        User user = app.dataLoader.getUser();
        List<InputResponse> inputResponses = user.getInputResponses();
        if (inputResponses != null) {
            for (int i = 0; i < inputResponses.size(); i++) {
                InputResponse inputResponse = inputResponses.get(i);
                if (inputResponse.getIdInputRequest() == inputRequest.getIdInputRequest()) {
                    // The matched entry gets id 0 and the new text. The flag set below marks an
                    // update.
                    inputResponse.setIdInputResponse(0);
                    inputResponse.setResponse(text);
                    inputResponse.setInputRequest(inputRequest);
                    existingUpdated = true;
                    break;
                }
            }
        }
        if (! existingUpdated) {
            // A new entry gets the text and request but no response id is set on it.
            InputResponse inputResponse = new InputResponse();
            inputResponse.setResponse(text);
            inputResponse.setInputRequest(inputRequest);
            inputResponses.add(inputResponse);
        }
    }
}
