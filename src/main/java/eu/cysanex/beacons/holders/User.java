package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

/**
 * The user posted to get_user.php; no caller builds one yet.
 */
public class User extends BaseSerializable {
    private String user_id;
}
