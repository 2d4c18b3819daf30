/*
 * Serializable holder of one Subscription, so it can be set as a Message's content object; the
 * instance is kept as given.
 */
package lac.cnclib.net.pubsub.message;

import java.io.Serializable;

import lac.cnclib.net.pubsub.Subscription;

public class SubscriptionMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Subscription subscription;

    public SubscriptionMessage(Subscription subscription) {
        this.subscription = subscription;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
