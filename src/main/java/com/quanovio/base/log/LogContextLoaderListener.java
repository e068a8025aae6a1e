/*
 * Configures Log4j 2 when a servlet context starts and shuts it down when the context ends. At
 * startup a required config path is read from the system property logConfigFile, or else from the
 * context init parameter. It is given a prefix if it has none and put at the head of a list of
 * fallback locations that the constructor builds. Each candidate is turned into a Spring Resource
 * and, if it exists, passed to Configurator.initialize; the first success ends the search. The
 * resulting LoggerContext and chosen path are kept in fields so contextDestroyed can shut down
 * that same context.
 */
package com.quanovio.base.log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * <p>Title: 日志配置文件加载监听器</p>
 * <p>Description: 优先按给定配置（参数logConfigFile）加载，若给定配置不存在则尝试按内置的默认配置加载；未给定配置时报错 </p>
 */
public class LogContextLoaderListener implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(LogContextLoaderListener.class.getName());

    /**
     * Bound to this class's loader; used both to find the classpath root directory and to load
     * each candidate.
     */
    private static final PathMatchingResourcePatternResolver RESOURCE_RESOLVER = new PathMatchingResourcePatternResolver
            (LogContextLoaderListener.class.getClassLoader());

    private String logConfigFile;

    private String defaultLogPrefix;

    private LoggerContext loggerContext;

    /**
     * Search order equals load priority: 27 defaults from the constructor (3 names times 9
     * locations), plus the given path inserted at index 0.
     */
    private List<String> configFileList = new LinkedList<String>();


    public LogContextLoaderListener() {
        // 初始化默认支持的配置文件
        initDefaultLoadConfigFile("log4j2.xml");
        initDefaultLoadConfigFile("log4j.xml");
        initDefaultLoadConfigFile("log4j.properties");
    }

    private void initDefaultLoadConfigFile(String configFile){
        configFileList.add("classpath:/" + configFile);
        configFileList.add("classpath:/config/" + configFile);
        // Each added "../" reaches one level higher above the classpath root. These segments are
        // collapsed by canonicalization in extractLogConfigFileResource.
        configFileList.add("classpath:/../config/" + configFile);
        configFileList.add("classpath:/../../config/" + configFile);
        configFileList.add("classpath:/../../../config/" + configFile);
        configFileList.add("classpath:/../../../../config/" + configFile);
        configFileList.add("classpath:/../../../../../config/" + configFile);
        configFileList.add("classpath:/../../../../../../config/" + configFile);
        configFileList.add("classpath:/../../../../../../../config/" + configFile);
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // 从servletContext中获取容器日志配置信息
        ServletContext servletContext = servletContextEvent.getServletContext();
        // Applied only to a given path lacking a "file:" or "classpath:" prefix; falls back to
        // "file:" when the parameter is absent or empty.
        defaultLogPrefix = servletContext == null ? null : servletContext.getInitParameter("defaultLogPrefix");
        if(defaultLogPrefix == null || "".equals(defaultLogPrefix)){
            defaultLogPrefix = "file:";
        }
        // 从系统属性或容器参数中获取日志配置文件路径
        logConfigFile = System.getProperty("logConfigFile");
        if(logConfigFile == null || "".equals(logConfigFile)) {
            logConfigFile = servletContext == null ? null : servletContext.getInitParameter("logConfigFile");
        }
        if(logConfigFile==null || "".equals(logConfigFile)) {
            // The fallback list is searched only after a given path exists, so a missing path
            // fails startup even if a default file is present.
            throw new RuntimeException("log config is required !!!");
        }

        // 添加给定配置到配置列表的第一个位置
        if(!(logConfigFile.startsWith("file:")||logConfigFile.startsWith("classpath:"))){
            // Example: "logs/log4j2.xml" with the default prefix becomes "file:logs/log4j2.xml".
            logConfigFile = defaultLogPrefix + logConfigFile;
        }
        configFileList.add(0, logConfigFile);

        // 尝试按配置列表的先后顺序加载配置
        for(String configFile : configFileList){
            if(doLogConfig(configFile)) {
                // Records the path that actually loaded, so contextDestroyed reports it.
                logConfigFile = configFile;
                break;
            }
            logger.info("load log config["+configFile+"] failed!");
        }
    }

    private boolean doLogConfig(String configFile){
        Resource logResource = extractLogConfigFileResource(configFile);
        // A missing file counts as an ordinary miss, letting the loop try the next candidate.
        if(!logResource.exists()){  // 该配置文件不存在
            return false;
        }

        boolean configLoaded = false;
        InputStream logInput = null;
        try {
            logInput = logResource.getInputStream();
            ConfigurationSource source = new ConfigurationSource(logInput, logResource.getURL());
            loggerContext = Configurator.initialize(this.getClass().getClassLoader(), source);
            // Only IOException is caught; any other exception escapes contextInitialized.
            configLoaded = loggerContext != null;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "load log config [" + configFile + "] error:" + e.getMessage());
        }finally {
            if(logInput != null){
                try {
                    logInput.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "close log config [" + configFile + "] stream error:" + e.getMessage());
                }
            }
        }
        return configLoaded;
    }

    /**
     * 从给定配置路径中提取日志配置文件的Resource
     *
     * @param configFile 配置路径
     * @return 配置文件对应的Resource
     */
    private Resource extractLogConfigFileResource(String configFile) {
        String classpathPro = "classpath:";
        if(configFile.startsWith(classpathPro)){ // 路径为从类路径读取
            try {
                // Example on Unix: "classpath:/config/log4j2.xml" becomes "/config/log4j2.xml" and
                // is appended to the root's canonical path. Canonicalizing again removes any "..",
                // and the result gets a "file:" prefix. If getFile fails with an IOException, the
                // original "classpath:" string is used unchanged.
                String formatedFilePath = configFile.replace("/",File.separator).substring(classpathPro.length());
                File tmpFile = new File(RESOURCE_RESOLVER.getResource(classpathPro+"./").getFile().getCanonicalPath()
                        + File.separator + formatedFilePath);
                formatedFilePath = "file:"+tmpFile.getCanonicalPath();
                logger.info("trans path["+configFile+"] to path["+formatedFilePath+"].");
                configFile = formatedFilePath;
            } catch (IOException e) {
                logger.log(Level.SEVERE, "trans path["+configFile+"] to canonicalPath error:" + e.getMessage());
            }
        }
        logger.info("load log config. logConfigFile:[" + configFile + "]");
        return RESOURCE_RESOLVER.getResource(configFile);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        if(loggerContext != null){
            logger.info("unload log config. logConfigFile:[" + logConfigFile + "]");
            // Shuts down only the context from the successful load; nothing happens if every
            // candidate failed.
            Configurator.shutdown(loggerContext);
        }
    }
}
