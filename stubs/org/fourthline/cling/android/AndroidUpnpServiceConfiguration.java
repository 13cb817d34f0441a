/*
 * Stand-in for Cling's Android layer: a jUPnP configuration that runs on Android (and on a plain
 * JVM), with its HTTP server on a free port and a Jetty server of its own for each UPnP service.
 */
package org.fourthline.cling.android;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.protocol.ReceivingAsync;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    /**
     * Cling's Android configuration registers every service on one Jetty container shared by the
     * whole process. Here each configuration owns a server of its own, so two services in one
     * process do not share one.
     */
    private final JettyContainer container = new JettyContainer();
    // One thread, so that listeners see a device's events in the order the registry made them.
    private final ExecutorService registryListenerExecutor = Executors.newSingleThreadExecutor();

    public AndroidUpnpServiceConfiguration() {
        // The protected constructor skips the runtime check that refuses Android.
        super(0, 0, false);
    }

    @Override
    protected ExecutorService createDefaultExecutorService() {
        // Each address's datagram receiver holds a thread for good: the pool must grow with them.
        return Executors.newCachedThreadPool();
    }

    @Override
    public StreamClient createStreamClient() {
        return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(
                new ServletStreamServerConfigurationImpl(container, networkAddressFactory.getStreamListenPort()));
    }

    @Override
    public Executor getRegistryListenerExecutor() {
        return registryListenerExecutor;
    }

    @Override
    public Executor getRemoteListenerExecutor() {
        // Received datagrams are handled in parallel, listener calls in order.
        return task -> (task instanceof ReceivingAsync ? getAsyncProtocolExecutor() : registryListenerExecutor).execute(task);
    }

    @Override
    public void shutdown() {
        registryListenerExecutor.shutdown();
        container.stopIfRunning();
        super.shutdown();
    }

    /** One Jetty server per configuration; a connector answers with the port it really got. */
    static class JettyContainer implements ServletContainerAdapter {

        private final Server server = new Server();
        private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        private boolean servletRegistered;

        JettyContainer() {
            server.setHandler(context);
        }

        @Override
        public void setExecutorService(ExecutorService executorService) {
        }

        @Override
        public synchronized int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            if (server.isStarted()) {
                try {
                    connector.start();
                } catch (Exception ex) {
                    throw new IOException(ex);
                }
            }
            return connector.getLocalPort();
        }

        @Override
        public synchronized void registerServlet(String contextPath, Servlet servlet) {
            // Every network interface's stream server registers one; they all serve the same router.
            if (servletRegistered) return;
            servletRegistered = true;
            if (!contextPath.isEmpty()) context.setContextPath(contextPath);
            ServletHolder holder = new ServletHolder(servlet);
            holder.setAsyncSupported(true);
            context.addServlet(holder, "/*");
        }

        @Override
        public synchronized void startIfNotRunning() {
            try {
                if (!server.isStarted()) server.start();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public synchronized void stopIfRunning() {
            try {
                if (server.isStarted()) server.stop();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
