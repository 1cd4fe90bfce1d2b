package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

/**
 * get_user.php's answer.
 */
public class ResponseWebService extends BaseSerializable {
    private boolean error;
    private String message;
    private User user;
}
