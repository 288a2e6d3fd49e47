/*
 * List model whose getCradles copies the entries into a new ArrayList, unaffected by later model
 * changes.
 */
package com.ti.eps.networkmanager.businesslogic;

import java.util.Collections;
import java.util.List;

/**
 * The access point's device list as read.
 */
public class HubsCradlesDataModel extends CradlesDataModel {

    public List<DeviceInfo> getCradles() {
        return Collections.list(elements());
    }
}
