/*
 * Stand-in for the Xray core binding's socket hook: the app protects each socket the core dials
 * so that its traffic stays outside the VPN.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
