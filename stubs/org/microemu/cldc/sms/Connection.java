/*
 * Stand-in for the messaging device's sms:// connections (see javax.wireless.messaging), found by
 * the host's Connector as org.microemu.cldc.sms.Connection.
 */
package org.microemu.cldc.sms;

public class Connection extends org.microemu.cldc.sms.MessageCenter {
}
