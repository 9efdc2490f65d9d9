// Stand-in for the Freshchat SDK's Freshchat (the SDK is not on Maven Central): keeps config, user, properties and push token,
// shows a plain Toast for the support chat, and records conversations shown and chat pushes handled.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.widget.Toast;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Freshchat {
    // A push is a chat push when its data has "source" == "freshchat".
    private static final String SOURCE_KEY = "source";
    private static final String SOURCE_VALUE = "freshchat";

    private static Freshchat instance;

    private FreshchatConfig config;
    private FreshchatUser user = new FreshchatUser();
    private final Map<String, String> userProperties = new HashMap<>();
    private String pushRegistrationToken;
    private ConversationOptions lastConversationOptions;
    private int conversationsShown = 0;
    private final List<RemoteMessage> handledMessages = new ArrayList<>();

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void setUser(FreshchatUser user) throws MethodNotAllowedException {
        this.user = user;
    }

    public void setUserProperties(Map<String, String> properties) throws MethodNotAllowedException {
        userProperties.putAll(properties);
    }

    public void setPushRegistrationToken(String token) {
        this.pushRegistrationToken = token;
    }

    public static void showConversations(Context context, ConversationOptions options) {
        Freshchat chat = getInstance(context);
        chat.lastConversationOptions = options;
        chat.conversationsShown++;
        Toast.makeText(context, "Chat de soporte: " + chat.user.getFirstName(), Toast.LENGTH_LONG).show();
    }

    public static boolean isFreshchatNotification(RemoteMessage message) {
        return SOURCE_VALUE.equals(message.getData().get(SOURCE_KEY));
    }

    /**
     * Only records the message and shows no chat notification, whereas the SDK turns a chat push
     * into a notification.
     */
    public static void handleFcmMessage(Context context, RemoteMessage message) {
        getInstance(context).handledMessages.add(message);
    }

    public FreshchatConfig getConfig() {
        return config;
    }

    public Map<String, String> getUserProperties() {
        return userProperties;
    }

    public String getPushRegistrationToken() {
        return pushRegistrationToken;
    }

    public ConversationOptions getLastConversationOptions() {
        return lastConversationOptions;
    }

    public int getConversationsShown() {
        return conversationsShown;
    }

    public List<RemoteMessage> getHandledMessages() {
        return handledMessages;
    }
}
