/*
 * Stand-in for the login message client of the account SDK (a client of the login server, whose
 * wire format is not in this tree). See MessageManager.
 */
package platform.network;

/**
 * error 200 is a reply (data is its JSON text), -20 a timeout.
 */
public interface MessageCallback {
    void operate(int socketID, int error, Object data);
}
