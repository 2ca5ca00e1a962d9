/*
 * Stand-in for the messaging device's mms:// connections (see javax.wireless.messaging), found by
 * the host's Connector as org.microemu.cldc.mms.Connection.
 */
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.MessageCenter {
}
