/*
 * Builds a cast-receiver command whose fields Gson serializes by name, so toJson's keys are those
 * of the non-null fields: command, options, receiverName, serverAddress, serverId, userId,
 * accessToken and deviceId. The private constructor copies server and user details from the
 * ApiClient once, when the Builder is made. The Builder then fills the receiver name and options,
 * and build returns that same instance.
 */
package es.prilevel.tv.chromecast;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;

import java.util.HashMap;
import java.util.Map;

/**
 * One command to the cast receiver, with the server and user the receiver plays for, as JSON.
 */
public class ChromecastMessage {
    private final String command;
    /**
     * Gson writes each value by its runtime type; adding a name again overwrites the earlier
     * value.
     */
    private final Map<String, Object> options = new HashMap<>();
    private String receiverName;
    private final String serverAddress;
    private final String serverId;
    private final String userId;
    private final String accessToken;
    private final String deviceId;

    private ChromecastMessage(String command, ApiClient apiClient) {
        this.command = command;
        this.serverAddress = apiClient.getServerAddress();
        this.serverId = apiClient.getServerId();
        this.userId = apiClient.getUserId();
        this.accessToken = apiClient.getAccessToken();
        this.deviceId = apiClient.getDeviceId();
    }

    public String getCommand() {
        return command;
    }

    public String toJson() {
        return new GsonJsonSerializer().SerializeToString(this);
    }

    public static class Builder {
        private final ChromecastMessage message;

        public Builder(String command, ApiClient apiClient) {
            message = new ChromecastMessage(command, apiClient);
        }

        public Builder setReceiverName(String receiverName) {
            message.receiverName = receiverName;
            return this;
        }

        public Builder addOption(String name, Object value) {
            message.options.put(name, value);
            return this;
        }

        public ChromecastMessage build() {
            // Returns the builder's own message, not a copy, so later setReceiverName or addOption
            // calls change a message already built.
            return message;
        }
    }
}
