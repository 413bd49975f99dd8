// Stand-in for socket.io-java-client's IOAcknowledge (acks are not used).
package io.socket;

public interface IOAcknowledge {
}
