package com.welbezo.model.web;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of GET uuids.
 */
public class Uuids {

    public List<BeaconUUID> uuids = new ArrayList<BeaconUUID>();
}
