package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

/**
 * The user sent to get_user.php.
 */
public class User extends BaseSerializable {
    private String user_id;
    private String name;
}
