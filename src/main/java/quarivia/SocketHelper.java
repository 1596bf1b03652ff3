package quarivia;

/*
 * The type of UdpEndpoint.socketHelper, which nothing in the library sets.
 */
public class SocketHelper {
}
