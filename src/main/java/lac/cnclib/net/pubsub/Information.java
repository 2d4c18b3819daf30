/*
 * Serializable base that names a class of information by a string; a Subscription holds one to say
 * what it asks for.
 */
package lac.cnclib.net.pubsub;

import java.io.Serializable;

public class Information implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String informationClass;

    public Information(String informationClass) {
        this.informationClass = informationClass;
    }

    public String getInformationClass() {
        return informationClass;
    }
}
