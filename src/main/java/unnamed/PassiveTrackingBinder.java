/*
 * A local binder that hands a client bound in the same process the Service instance itself.
 */
package unnamed;

import android.app.Service;
import android.os.Binder;

/** What clients bound to PassiveTrackingService get: the service itself. */
public class PassiveTrackingBinder extends Binder {

    private final Service service;

    public PassiveTrackingBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
