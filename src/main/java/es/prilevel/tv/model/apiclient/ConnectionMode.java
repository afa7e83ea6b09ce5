/*
 * Values for ServerInfo's last connection mode, one per address kind.
 */
package es.prilevel.tv.model.apiclient;

public enum ConnectionMode {
    Local,
    Remote,
    Manual
}
