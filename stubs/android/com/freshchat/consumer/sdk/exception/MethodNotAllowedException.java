// Stand-in for the Freshchat SDK's MethodNotAllowedException (the SDK is not on Maven Central); the checked exception setUser/setUserProperties declare.
package com.freshchat.consumer.sdk.exception;

public class MethodNotAllowedException extends Exception {
}
