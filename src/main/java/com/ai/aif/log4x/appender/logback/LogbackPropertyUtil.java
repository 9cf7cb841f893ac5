/*
 * Loads logback.properties from the classpath once, when the class is initialized, and answers
 * lookups from that Properties object. Failures while loading are logged and leave an empty or
 * partly filled Properties. Lookups then return null, or the default passed in.
 */
package com.ai.aif.log4x.appender.logback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackPropertyUtil {
	private static final Logger logger = LoggerFactory.getLogger(LogbackPropertyUtil.class);

    private static Properties props;

    static {
        loadProps();
    }

    synchronized static private void loadProps(){
        logger.info("开始加载properties文件内容.......");
        props = new Properties();
        InputStream in = null;
        try {
            in = LogbackPropertyUtil.class.getClassLoader().getResourceAsStream("logback.properties");
            props.load(in);
        } catch (FileNotFoundException e) {
            logger.error("logback.properties文件未找到");
        } catch (IOException e) {
            logger.error("出现IOException");
        }catch (Exception e){
            logger.error("未知Exception");
        } finally {
            try {
                if(null != in) {
                    in.close();
                }
            } catch (IOException e) {
                logger.error("logback.properties文件流关闭出现异常");
            }
        }
        logger.info("加载properties文件内容完成...........");
        logger.info("properties文件内容：" + props);
    }

    public static String getProperty(String key){
        // A reload only happens while props is null; loadProps assigns it before reading, so a
        // failed load does not trigger another one.
        if(null == props) {
            loadProps();
        }
        return props.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        if(null == props) {
            loadProps();
        }
        return props.getProperty(key, defaultValue);
    }

}
