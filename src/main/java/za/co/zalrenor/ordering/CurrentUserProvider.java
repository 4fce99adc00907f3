/*
 * Returns the user orders act on: the selected user in call-centre mode, otherwise the model's
 * current user.
 */
package za.co.zalrenor.ordering;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.User;

public class CurrentUserProvider {
    private App app = App.getInstance();

    public User getCurrentUser() {
        return app.isCallCentreMode() ? app.model.getCurrentSelectedUser() : app.model.getCurrentUser();
    }
}
