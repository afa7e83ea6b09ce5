package es.prilevel.tv.model.apiclient;

import java.util.Objects;

/**
 * One server of the signed-in user, as the page hands it over in the credentials JSON.
 */
public class ServerInfo {
    private String Id;
    private String Name;
    private String AccessToken;
    private String UserId;
    private String LocalAddress;
    private String RemoteAddress;
    private String ManualAddress;
    private ConnectionMode LastConnectionMode;
    private Long DateLastAccessed;

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getAccessToken() {
        return AccessToken;
    }

    public String getUserId() {
        return UserId;
    }

    public String getLocalAddress() {
        return LocalAddress;
    }

    public String getRemoteAddress() {
        return RemoteAddress;
    }

    public String getManualAddress() {
        return ManualAddress;
    }

    public ConnectionMode getLastConnectionMode() {
        return LastConnectionMode;
    }

    public void setLastConnectionMode(ConnectionMode value) {
        LastConnectionMode = value;
    }

    public Long getDateLastAccessed() {
        return DateLastAccessed;
    }

    public void setDateLastAccessed(long value) {
        DateLastAccessed = value;
    }

    /**
     * Two infos are equal when they name the same server, user, token and addresses. The last
     * connection mode and access date are the client's own bookkeeping and are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerInfo)) return false;
        ServerInfo other = (ServerInfo) o;
        return Objects.equals(Id, other.Id) && Objects.equals(Name, other.Name)
                && Objects.equals(AccessToken, other.AccessToken) && Objects.equals(UserId, other.UserId)
                && Objects.equals(LocalAddress, other.LocalAddress) && Objects.equals(RemoteAddress, other.RemoteAddress)
                && Objects.equals(ManualAddress, other.ManualAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Id, Name, AccessToken, UserId, LocalAddress, RemoteAddress, ManualAddress);
    }
}
