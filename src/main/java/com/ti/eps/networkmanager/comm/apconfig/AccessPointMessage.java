/*
 * CommunicationCommands forms each keyword by lower-casing the constant's name, so GET_DEVICE_LIST
 * travels as get_device_list.
 */
package com.ti.eps.networkmanager.comm.apconfig;

/**
 * The access point's message keywords, in lower case on the wire. A command's reply starts with
 * the command's own keyword; NEW_DEVICE is announced in discovery mode.
 */
public enum AccessPointMessage {
    NEW_DEVICE, GET_DEVICE_LIST, ADD_DEVICE, REMOVE_DEVICE, GET_AP_MODE, SET_AP_MODE, RESTART
}
