/*
 * Serializable request for one Information, held as given; SubscriptionMessage wraps one.
 */
package lac.cnclib.net.pubsub;

import java.io.Serializable;

public class Subscription implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Information information;

    public Subscription(Information information) {
        this.information = information;
    }

    public Information getInformation() {
        return information;
    }
}
