/*
 * Finds payment terminals on the network and reports them to a delegate, either by checking a
 * given list of terminals or by scanning addresses that share the first three octets of the host's
 * IPv4 address. automaticTerminalDiscovery takes the local prefix, probes getPort() on each
 * candidate with a short TCP connect, and calls terminalStatus for each reachable address.
 * Outcomes arrive through sendSuccess or sendError. A CountDownLatch sized to the number of
 * candidates is decremented once per finished address, and checkOnComplete calls onComplete at
 * zero unless the error or abort flag is set. Fields are shared across runs and reset at the start
 * of each, and outcome handling is serialized on the instance monitor.
 */
package eu.elnerex.mapi.opi.terminalDiscovery;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.OpiDeTerminalDiscoveryService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;

public abstract class AbstractTerminalDiscoveryService implements TerminalDiscoveryService {

    protected List<String> availableIps;
    protected eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate externalTerminalDiscoveryDelegate;
    /**
     * Holds the list passed to onComplete; each run replaces it with a fresh list rather than
     * clearing it.
     */
    protected List<ExternalTerminal> successTerminals = new ArrayList<>();
    /**
     * Counts the addresses or terminals still waiting for an outcome in the current run; each run
     * creates a new latch.
     */
    protected CountDownLatch countDownLatch;
    /**
     * If either flag is set, checkOnComplete does not report completion; resetParameters clears
     * both.
     */
    protected boolean errorOccurred = false, aborted = false;


    @Override
    public void areTerminalsAvailable(List<ExternalTerminal> terminals, eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate externalTerminalDiscoveryDelegate) {
        resetParameters();
        // The latch starts at the terminal count. Unreachable terminals are counted down right
        // here, and the rest rely on sendSuccess or sendError to count down. With an empty list
        // the latch is zero and onComplete fires at once.
        countDownLatch = new CountDownLatch(terminals.size());
        if (terminals.size() != 0) {
            this.externalTerminalDiscoveryDelegate = externalTerminalDiscoveryDelegate;
            for (ExternalTerminal terminal : terminals) {
                if (terminalReachable(terminal.ipAddress(), terminal.port())) {
                    terminalStatus(terminal);
                } else {
                    // This completion check ignores the error and abort flags, unlike
                    // checkOnComplete.
                    // It takes its turn with the terminals' answers.
                    synchronized (this) {
                        countDownLatch.countDown();
                        if (countDownLatch.getCount() == 0) {
                            externalTerminalDiscoveryDelegate.onComplete(successTerminals);
                        }
                    }
                }
            }
        } else {
            //If list is empty return with onComplete and an empty List
            externalTerminalDiscoveryDelegate.onComplete(successTerminals);
        }
    }

    /*
    * Helper method to check if an IP exist with a specific port
     */
    private boolean terminalReachable(String ipaddress, int port) {
        // Reachability is decided by a plain TCP connect with a 300 ms timeout; no data is
        // exchanged, and the socket closes straight away.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ipaddress, port), 300);
            return true;
        } catch (IOException exception) {
            // For the German OPI discovery subclass only, a failed connect on the standard port is
            // retried on port 20002 before giving up.
            if (this instanceof OpiDeTerminalDiscoveryService &&
                    port == getPort()) {
                return terminalReachable(ipaddress, 20002);
            }

        }
        return false;
    }


    @Override
    public void automaticTerminalDiscovery(eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate externalTerminalDiscoverDelegate, boolean onlySearchForLocalTerminal) {

        resetParameters();
        //starting process of search
        this.externalTerminalDiscoveryDelegate = externalTerminalDiscoverDelegate;
        connectedTerminals(ipAddresses
                (onlySearchForLocalTerminal));
    }

    @Override
    public void abortTerminalDiscovery() {
        // Setting aborted stops later checkOnComplete calls from reporting, while the delegate
        // gets the terminals gathered so far right away.
        aborted = true;
        if (externalTerminalDiscoveryDelegate != null) {
            externalTerminalDiscoveryDelegate.onComplete(successTerminals);
        }
    }

    @Override
    public List<String> ipAddresses(boolean onlySearchForLocalTerminal) {
        String startAddress = getLocalIpAddress();
        // An empty prefix means no usable IPv4 address was found or the interface lookup failed.
        // errorOccurred then suppresses onComplete, and an empty list is returned, so
        // connectedTerminals has nothing to check.
        if (!startAddress.equals("")) {
            return availableIpAddresses(startAddress, onlySearchForLocalTerminal);
        } else {
            errorOccurred = true;
            // A delegate that also implements this package's TerminalDiscoveryDelegate gets its
            // no-argument onError as well as the core onError.
            if (externalTerminalDiscoveryDelegate instanceof TerminalDiscoveryDelegate) {
                ((TerminalDiscoveryDelegate) externalTerminalDiscoveryDelegate).onError();
            }
            externalTerminalDiscoveryDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.CONNECTION_ERROR));
        }
        return Collections.emptyList();
    }

    /*
     * Return availableIps of own IP
     */
    private List<String> availableIpAddresses(String startAddress, boolean onlySearchForLocalTerminal) {

        List<String> ipAddresses;
        //Adding local Address to ip ipAddresses
        ipAddresses = Collections.synchronizedList(new ArrayList<>());
        // Loopback is probed first, so a terminal on this machine is listed even when only a local
        // search is requested.
        if (terminalReachable("127.0.0.1", getPort())) {
            ipAddresses.add("127.0.0.1");
        }
        if (!onlySearchForLocalTerminal) {
            IntStream.rangeClosed(2, 254).mapToObj(num -> startAddress + num).parallel().filter(ipaddress -> terminalReachable(ipaddress, getPort())).forEach(ipAddresses::add);
        }

        return ipAddresses;
    }

    /*
     * Checking each IP if there is a terminal connected
     */
    private void connectedTerminals(List<String> availableIps) {
        // The latch gets one count per reachable address. Calling checkOnComplete before any
        // request means that zero addresses give a count of 0 and an immediate onComplete, unless
        // an error was flagged.
        countDownLatch = new CountDownLatch(availableIps.size());
        checkOnComplete();
        availableIps.stream().parallel().forEach(ip -> retrieveTerminalStatus(ip, getPort(), getCompatibilityPort(), false));
    }

    /*
     * Return own IP without last decimal. Example: "192.168.2."
     */
    private String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLinkLocalAddress() && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().substring(0, inetAddress.getHostAddress().lastIndexOf(".") + 1);
                    }
                }
            }

        } catch (SocketException e) {
            // TODO: Add logging
            System.out.println(e);
        }
        return "";
    }


    /*
     * Creating terminal with status detail
     */
    public void retrieveTerminalStatus(String address, int port, int compatibilityPort, boolean isDualSocket) {

        // isDualSocket sets both mode fields together: true gives COMPATIBLE with DUAL_SOCKET, and
        // false gives INCOMPATIBLE with SINGLE_SOCKET. Automatic discovery starts with the false
        // form.
        ExternalTerminal terminal = ExternalTerminal.builder()
                .ipAddress(address)
                .port(port)
                .compatibilityPort(compatibilityPort)
                .mode(isDualSocket ? ExternalTerminal.Mode.COMPATIBLE : ExternalTerminal.Mode.INCOMPATIBLE)
                .socketMode(isDualSocket ? ExternalTerminal.SocketMode.DUAL_SOCKET : ExternalTerminal.SocketMode.SINGLE_SOCKET)
                .terminalType(getTerminalType())
                .build();

        terminalStatus(terminal);
    }

    /*
     * If there was an error reported from the closed terminal start sending status
     * Answers are handled one at a time, so only the last one completes.
     */
    public synchronized void sendError(ExternalTerminal terminal) {
        // Errors step through fallbacks without counting down. The German OPI subclass on its
        // standard port retries with ports 20002 and 20007. Single-socket or incompatible
        // terminals retry as dual-socket on the same ports. Only a terminal that is already
        // compatible and dual-socket is counted as finished.
        if (this instanceof OpiDeTerminalDiscoveryService &&
            terminal.port() == getPort()) {
            retrieveTerminalStatus(terminal.ipAddress(), 20002, 20007, false);
        } else if (terminal.mode() == ExternalTerminal.Mode.INCOMPATIBLE || terminal.socketMode() == ExternalTerminal.SocketMode.SINGLE_SOCKET) {
            retrieveTerminalStatus(terminal.ipAddress(), terminal.port(), terminal.compatibilityPort(), true);
        } else {
            countDownLatch.countDown();
            checkOnComplete();
        }
    }

    /*
     * If there was a terminal successful status
     */
    public synchronized void sendSuccess(ExternalTerminal terminal) {
        // Each success counts down once and is forwarded to onNextTerminal before the completion
        // check; this method does not add the terminal to successTerminals.
        countDownLatch.countDown();
        externalTerminalDiscoveryDelegate.onNextTerminal(terminal);
        checkOnComplete();
    }

    /*
     * When countdownLatch is 0 the whole process of searching and retrieving terminal status is finished
     */
    private void checkOnComplete() {
        if (countDownLatch.getCount() == 0 && !errorOccurred && !aborted) {
            externalTerminalDiscoveryDelegate.onComplete(successTerminals);
        }
    }

    private void resetParameters() {
        aborted = false;
        errorOccurred = false;
        successTerminals = new ArrayList<>();
    }
}
