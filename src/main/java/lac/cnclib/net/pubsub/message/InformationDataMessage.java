/*
 * Serializable holder of one InformationData, so it can be set as a Message's content object; the
 * getter returns the same instance.
 */
package lac.cnclib.net.pubsub.message;

import java.io.Serializable;

import lac.cnclib.net.pubsub.InformationData;

public class InformationDataMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final InformationData informationData;

    public InformationDataMessage(InformationData informationData) {
        this.informationData = informationData;
    }

    public InformationData getInformationData() {
        return informationData;
    }
}
