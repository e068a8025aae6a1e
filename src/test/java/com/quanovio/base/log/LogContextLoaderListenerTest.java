/*
 * Drives LogContextLoaderListener the way a servlet container would: each test sets logConfigFile
 * in a mock servlet context or a system property, calls contextInitialized, then checks which
 * log4j configuration is active by its name. The tests fix the lookup order and the fallback to a
 * configuration named "fallback" when the given file is missing or log4j rejects it. They also
 * cover the error on an absent or empty value and the classpath prefix.
 */
package com.quanovio.base.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.servlet.ServletContextEvent;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class LogContextLoaderListenerTest {

    private final LogContextLoaderListener listener = new LogContextLoaderListener();

    private final MockServletContext servletContext = new MockServletContext();

    @After
    public void tearDown() {
        listener.contextDestroyed(new ServletContextEvent(servletContext));
        // Without this, a property set by one test would override the context parameter of every
        // later test in the same JVM.
        System.clearProperty("logConfigFile");
    }

    /** Starts the listener as a container does and returns the name of the configuration log4j runs. */
    private String start() {
        listener.contextInitialized(new ServletContextEvent(servletContext));
        return LoggerContext.getContext(false).getConfiguration().getName();
    }

    @Test
    public void givenFileIsApplied() {
        servletContext.addInitParameter("logConfigFile", "src/test/resources/given.xml");
        assertEquals("given", start());
    }

    @Test
    public void systemPropertyWinsOverContextParam() {
        System.setProperty("logConfigFile", "src/test/resources/given.xml");
        // The parameter names a file that does not exist, so getting "given" shows the property
        // was used instead.
        servletContext.addInitParameter("logConfigFile", "missing.xml");
        assertEquals("given", start());
    }

    @Test
    public void missingGivenFileFallsBackToDefault() {
        servletContext.addInitParameter("logConfigFile", "missing.xml");
        assertEquals("fallback", start());
    }

    @Test
    public void givenFileLog4jRejectsFallsBackToDefault() {
        servletContext.addInitParameter("logConfigFile", "classpath:bad.properties");
        assertEquals("fallback", start());
    }

    @Test
    public void missingOrEmptyLogConfigFileThrows() {
        // With null nothing is set, so neither source holds a value; with "" both sources hold an
        // empty one, and both cases must fail with the same message.
        for (String value : new String[]{null, ""}) {
            if (value != null) {
                System.setProperty("logConfigFile", value);
                servletContext.addInitParameter("logConfigFile", value);
            }
            try {
                start();
                fail("expected RuntimeException");
            } catch (RuntimeException e) {
                assertEquals("log config is required !!!", e.getMessage());
            }
        }
    }

    @Test
    public void classpathDefaultPrefixReadsBareNameFromClasspath() {
        // The bare name "given.xml" resolves only because this prefix sends it to the classpath.
        servletContext.addInitParameter("defaultLogPrefix", "classpath:");
        servletContext.addInitParameter("logConfigFile", "given.xml");
        assertEquals("given", start());
    }

    @Test
    public void propertiesConfigIsApplied() {
        servletContext.addInitParameter("logConfigFile", "classpath:given.properties");
        assertEquals("givenProperties", start());
    }

    @Test
    public void contextDestroyedStopsLoadedContext() {
        servletContext.addInitParameter("logConfigFile", "src/test/resources/given.xml");
        start();
        // Fetched before contextDestroyed so the same instance can be checked afterwards.
        LoggerContext context = LoggerContext.getContext(false);
        listener.contextDestroyed(new ServletContextEvent(servletContext));
        assertTrue(context.isStopped());
    }
}
