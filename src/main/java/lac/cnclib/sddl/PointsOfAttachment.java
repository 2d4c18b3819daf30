/*
 * Serializable list of gateways as host:port strings, plus a switch flag that is false until set.
 * In the test, a list with the flag set moves the node off its current gateway to the other
 * gateway listed.
 */
package lac.cnclib.sddl;

import java.io.Serializable;

public class PointsOfAttachment implements Serializable {
    private static final long serialVersionUID = 1L;

    private String[] gatewayList;   // entries "host:port"
    private boolean mustSwitchGateway;

    public String[] getGatewayList() {
        return gatewayList;
    }

    public void setGatewayList(String[] gatewayList) {
        this.gatewayList = gatewayList;
    }

    public boolean mustSwitchGateway() {
        return mustSwitchGateway;
    }

    public void setMustSwitchGateway(boolean mustSwitchGateway) {
        this.mustSwitchGateway = mustSwitchGateway;
    }
}
