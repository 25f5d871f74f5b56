/*
 * Loads build metadata once, at class initialisation, from two classpath property files into one
 * Properties object. It then copies selected entries into static fields served by plain getters. A
 * missing or unreadable file is ignored, so a getter can return null. For example, if neither file
 * defines git.build.version, getBuildVersion returns null and the info string reads "Version:
 * null, git hash: null".
 */
package com.galvitor.data.gateway;

import java.io.InputStream;
import java.util.Properties;

public class ProjectInfo {

    private static final String PROJECT_PREFIX = "mapr-data-service.";
    private static final String GIT_PROPERTIES_FILE = PROJECT_PREFIX + "git.properties";
    private static final String MAVEN_PROPERTIES_FILE = PROJECT_PREFIX + "maven.properties";

    private static final String GIT_BUILD_TIME_PROP    = "git.build.time";
    private static final String GIT_BUILD_VERSION_PROP = "git.build.version";
    private static final String GIT_COMMIT_ID_PROP     = "git.commit.id";
    private static final String MVN_ARTIFACTID         = "project.artifactId";

    private static String artifactId  = "";
    private static String buildVersion = "";
    private static String buildTimeStamp = "";
    private static String buildCommit = "";
    private static String gitBuildInfo = "";

    private static final Properties properties = new Properties();
    static {
        ClassLoader cl = ProjectInfo.class.getClassLoader();
        // A missing resource yields a null stream, and load then throws. That exception is caught,
        // so class initialisation still succeeds.
        try (InputStream stream = cl.getResourceAsStream(GIT_PROPERTIES_FILE)) {
            properties.load(stream);
        } catch (Exception e) {
            //Missing or unreadable properties are ignored
        }

        // This file is loaded second into the same Properties object, so a key present in both
        // files takes this file's value.
        try (InputStream stream = cl.getResourceAsStream(MAVEN_PROPERTIES_FILE)) {
            properties.load(stream);
        } catch (Exception e) {
            //Missing or unreadable properties are ignored
        }

        buildVersion = properties.getProperty(GIT_BUILD_VERSION_PROP);
        buildCommit =  properties.getProperty(GIT_COMMIT_ID_PROP);
        buildTimeStamp = properties.getProperty(GIT_BUILD_TIME_PROP);
        artifactId = properties.getProperty(MVN_ARTIFACTID);
        gitBuildInfo = "Version: " + buildVersion + ", git hash: " + buildCommit;
    }

    public static String getArtifactId() {
        return artifactId;
    }

    public static String getBuildVersion() {
        return buildVersion;
    }

    public static String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    public static String getBuildCommit() {
        return buildCommit;
    }

    public static String getGitBuildInfo() {
        return gitBuildInfo;
    }
}
