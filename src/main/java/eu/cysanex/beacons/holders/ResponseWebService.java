package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

/**
 * Answer of get_user.php; no caller reads one yet.
 */
public class ResponseWebService extends BaseSerializable {
    private boolean error;
    private String user_id;
}
